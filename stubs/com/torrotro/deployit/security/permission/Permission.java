/*
 * Stand-in for the platform's permission, which cannot be had: a named permission.
 */
package com.torrotro.deployit.security.permission;

public class Permission {

    private final String permissionName;

    public Permission(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getPermissionName() {
        return permissionName;
    }

    @Override
    public String toString() {
        return permissionName;
    }
}
