/*
 * Builds a PluginTask whose configuration is a new instance of the named type's descriptor,
 * created and attached before any other field is set.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.PluginTask;
import com.torrotro.xlrelease.domain.PluginTaskConfiguration;

/**
 * Builds a plugin task with an empty configuration of its task type.
 */
public final class PluginTaskBuilder extends TaskBuilder {

    /**
     * The constructor is package-private, so outside this package a builder comes only from
     * TaskBuilder.newPluginTask.
     */
    PluginTaskBuilder(String type) {
        super(new PluginTask());
        PluginTaskConfiguration configuration = Type.valueOf(type).getDescriptor().newInstance(null);
        ((PluginTask) task).setConfiguration(configuration);
    }

    public PluginTaskBuilder withStatusLine(String statusLine) {
        ((PluginTask) task).setStatusLine(statusLine);
        return this;
    }

    /**
     * The cast holds because the constructor always passes a PluginTask to the superclass.
     */
    public PluginTask build() {
        return (PluginTask) task;
    }
}
