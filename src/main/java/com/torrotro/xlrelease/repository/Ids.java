package com.torrotro.xlrelease.repository;

/**
 * Rules of the item ids: an id is the path of the item under its parents, and the last segment
 * of a release or template id starts with "Release".
 */
public final class Ids {

    private static final String SEPARATOR = "/";

    private Ids() {
    }

    public static String getName(String id) {
        return id.substring(id.lastIndexOf(SEPARATOR) + 1);
    }

    public static boolean isReleaseId(String id) {
        return id != null && getName(id).startsWith("Release");
    }
}
