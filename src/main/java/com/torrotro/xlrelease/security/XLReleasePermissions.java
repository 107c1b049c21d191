package com.torrotro.xlrelease.security;

import com.torrotro.xlrelease.config.XlrConfig;

/**
 * The release permissions and who holds them.
 */
public final class XLReleasePermissions {

    public static final String ADMIN_ROLE = "ADMIN";

    private XLReleasePermissions() {
    }

    /** Whether the user has the admin role in the sign-in settings. */
    public static boolean isAdmin(String username) {
        return XlrConfig.getInstance().security().users().stream()
                .anyMatch(user -> user.username().equals(username) && user.roles().contains(ADMIN_ROLE));
    }
}
