package com.torrotro.xlrelease.security;

import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.config.XlrConfig;

import java.util.List;
import java.util.stream.Stream;

/**
 * The release permissions, which the teams of a release or template grant, and who holds them.
 */
public final class XLReleasePermissions {

    public static final String ADMIN_ROLE = "ADMIN";

    public static final Permission VIEW_RELEASE = new Permission("release#view");
    public static final Permission EDIT_RELEASE = new Permission("release#edit");
    public static final Permission EDIT_RELEASE_TASK = new Permission("release#edit_task");
    public static final Permission START_RELEASE = new Permission("release#start");
    public static final Permission ABORT_RELEASE = new Permission("release#abort");

    public static final Permission CREATE_RELEASE = new Permission("template#create_release");
    public static final Permission VIEW_TEMPLATE = new Permission("template#view");
    public static final Permission EDIT_TEMPLATE = new Permission("template#edit");

    private XLReleasePermissions() {
    }

    /** Whether the user has the admin role in the sign-in settings. */
    public static boolean isAdmin(String username) {
        return XlrConfig.getInstance().security().users().stream()
                .anyMatch(user -> user.username().equals(username) && user.roles().contains(ADMIN_ROLE));
    }

    /** The permissions on a release. */
    public static List<String> getReleasePermissions() {
        return names(VIEW_RELEASE, EDIT_RELEASE, EDIT_RELEASE_TASK, START_RELEASE, ABORT_RELEASE);
    }

    /** The permissions that only a template has. */
    public static List<String> getTemplateOnlyPermissions() {
        return names(CREATE_RELEASE, VIEW_TEMPLATE, EDIT_TEMPLATE);
    }

    private static List<String> names(Permission... permissions) {
        return Stream.of(permissions).map(Permission::getPermissionName).toList();
    }
}
