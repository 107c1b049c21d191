package com.torrotro.xlrelease.user;

import com.torrotro.deployit.security.Permissions;

import java.io.Serializable;

import org.springframework.security.core.Authentication;

/**
 * Who acts: the system itself, the script output, or the user that the current request is
 * authenticated as.
 */
public class User implements Serializable {

    public static final User SYSTEM = new User("SYSTEM");
    public static final User LOG_OUTPUT = new User("LOG_OUTPUT");
    public static final User AUTHENTICATED_USER = new User(null) {
        @Override
        public String getName() {
            Authentication authentication = Permissions.getAuthentication();
            return authentication == null ? null : authentication.getName();
        }
    };

    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }
}
