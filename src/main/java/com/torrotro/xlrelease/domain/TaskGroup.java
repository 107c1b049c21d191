/*
 * A task that also holds tasks: its one contained list serves both as its children and as its
 * container tasks, so nested groups are reached through getAllTasks.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * A task that holds other tasks.
 */
public abstract class TaskGroup extends Task implements TaskContainer {

    @Property(required = false, asContainment = true)
    private List<Task> tasks = new ArrayList<>();

    @Override
    public void resetToPlanned() {
        super.resetToPlanned();
        // Runs after the group's own reset; a child that is itself a group resets its own children
        // in turn.
        tasks.forEach(Task::resetToPlanned);
    }

    @Override
    public List<Task> getChildren() {
        return tasks;
    }

    @Override
    public List<Task> getTasks() { return tasks; }
}
