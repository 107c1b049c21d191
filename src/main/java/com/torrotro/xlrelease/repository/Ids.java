package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.udm.Metadata;

/**
 * Rules of the item ids: an id is the path of the item under its parents, from the Applications root
 * through the folders to the release ("Release…"), its phases ("Phase…") and their tasks.
 */
public final class Ids {

    public static final String ROOT_FOLDER_ID = Metadata.ConfigurationItemRoot.APPLICATIONS.getRootNodeName();

    private static final String SEPARATOR = "/";

    private Ids() {
    }

    public static String getName(String id) {
        return id.substring(id.lastIndexOf(SEPARATOR) + 1);
    }

    public static String getParentId(String id) {
        return id.substring(0, id.lastIndexOf(SEPARATOR));
    }

    public static boolean isNullId(String id) {
        return id == null || id.isEmpty();
    }

    public static boolean isRoot(String id) {
        return ROOT_FOLDER_ID.equals(id);
    }

    public static boolean isReleaseId(String id) {
        return id != null && getName(id).startsWith("Release");
    }

    public static boolean isPhaseId(String id) {
        return id != null && getName(id).startsWith("Phase");
    }

    /** The id of the release that the item with this id is in (or is). */
    public static String releaseIdFrom(String id) {
        return prefixUpTo(id, "Release");
    }

    /** The id of the phase that the item with this id is in (or is). */
    public static String phaseIdFrom(String id) {
        return releaseIdFrom(id) + SEPARATOR + prefixUpTo(id.substring(releaseIdFrom(id).length() + 1), "Phase");
    }

    private static String prefixUpTo(String id, String segmentStart) {
        String[] segments = id.split(SEPARATOR);
        StringBuilder prefix = new StringBuilder();
        for (String segment : segments) {
            prefix.append(prefix.length() == 0 ? "" : SEPARATOR).append(segment);
            if (segment.startsWith(segmentStart)) {
                return prefix.toString();
            }
        }
        throw new IllegalArgumentException("[" + id + "] is not in a " + segmentStart.toLowerCase());
    }

    /** Whether the release with this id, or the release of the item, is in a folder below the root. */
    public static boolean isInFolder(String id) {
        return !isInRootFolder(id);
    }

    public static boolean isInRootFolder(String id) {
        return isRoot(getParentId(releaseIdFrom(id)));
    }
}
