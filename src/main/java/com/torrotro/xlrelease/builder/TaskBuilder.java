package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Task;

/**
 * Builds a task that is not stored yet.
 */
public class TaskBuilder {

    protected final Task task;

    protected TaskBuilder(Task task) {
        this.task = task;
    }

    /** A plugin task whose configuration is of the task type that a plugin declares. */
    public static PluginTaskBuilder newPluginTask(String type) {
        return new PluginTaskBuilder(type);
    }

    public TaskBuilder withId(String id) {
        task.setId(id);
        return this;
    }
}
