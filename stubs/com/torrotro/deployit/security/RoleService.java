/*
 * Stand-in for the platform's role service, which cannot be had: the roles of an authentication are
 * its granted authorities, named without Spring Security's ROLE_ prefix.
 */
package com.torrotro.deployit.security;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

@Component("securityRoleService")
public class RoleService {

    public List<String> getRolesFor(Authentication authentication) {
        return authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .map(authority -> authority.startsWith("ROLE_") ? authority.substring("ROLE_".length()) : authority)
                .toList();
    }
}
