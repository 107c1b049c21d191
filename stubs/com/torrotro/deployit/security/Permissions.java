/*
 * Stand-in for the platform's permission helper, which cannot be had: the current authentication
 * comes from Spring Security's context.
 */
package com.torrotro.deployit.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public final class Permissions {

    private Permissions() {
    }

    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /** The name of the current authentication, or null when there is none. */
    public static String getAuthenticatedUserName() {
        Authentication authentication = getAuthentication();
        return authentication == null ? null : authentication.getName();
    }
}
