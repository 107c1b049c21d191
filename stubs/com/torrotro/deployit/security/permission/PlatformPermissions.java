/*
 * Stand-in for the platform's global permissions, which cannot be had.
 */
package com.torrotro.deployit.security.permission;

public final class PlatformPermissions {

    public static final Permission ADMIN = new Permission("admin");

    private PlatformPermissions() {
    }
}
