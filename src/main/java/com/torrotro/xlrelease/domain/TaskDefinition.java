package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.Type;

/**
 * How a task type is shown: in the group of its prefix (the plugin's, e.g. "example"), under its
 * label, or its name when it has none.
 */
public final class TaskDefinition {

    private TaskDefinition() {
    }

    public static String getDisplayGroup(Type type) {
        return type.getPrefix();
    }

    public static String getDisplayName(Type type) {
        String label = type.getDescriptor().getLabel();
        return label == null || label.isEmpty() ? type.getName() : label;
    }
}
