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

    /** The tasks of the group and those of the groups inside it. */
    public List<Task> getAllTasks() {
        List<Task> all = new ArrayList<>();
        tasks.forEach(task -> {
            all.add(task);
            if (task instanceof TaskGroup group) {
                all.addAll(group.getAllTasks());
            }
        });
        return all;
    }

    @Override
    public void resetToPlanned() {
        super.resetToPlanned();
        tasks.forEach(Task::resetToPlanned);
    }

    @Override
    public List<Task> getChildren() {
        return tasks;
    }

    @Override
    public void addTask(Task task, int index) {
        tasks.add(index, task);
    }

    @Override
    public List<Task> getTasks() { return tasks; }
}
