/*
 * Stand-in for the platform's permission enforcer, which cannot be had: an authentication is an
 * admin when it carries the admin role.
 */
package com.torrotro.deployit.security;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@Component
public class PermissionEnforcer {

    public static final String ROLE_ADMIN = "ROLE_ADMIN";

    public boolean isAdmin(Authentication authentication) {
        return authentication != null && authentication.getAuthorities().stream()
                .anyMatch(authority -> ROLE_ADMIN.equals(authority.getAuthority()));
    }
}
