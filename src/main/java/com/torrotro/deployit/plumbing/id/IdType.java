package com.torrotro.deployit.plumbing.id;

/**
 * The kinds of ids that a client sees: a view id is the repository id without the folder that
 * holds that kind, e.g. Configuration1234567 for Configuration/Custom/Configuration1234567; a full
 * id is taken as it is.
 */
public enum IdType {
    CONFIGURATION("Configuration/Custom");

    private final String root;

    IdType(String root) {
        this.root = root;
    }

    public String convertToJcrId(String viewId) {
        return viewId == null || viewId.contains("/") ? viewId : root + "/" + viewId;
    }

    public String convertToViewId(String jcrId) {
        return jcrId != null && jcrId.startsWith(root + "/") ? jcrId.substring(root.length() + 1) : jcrId;
    }
}
