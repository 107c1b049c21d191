package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * What holds tasks: a phase or a task group.
 */
public interface TaskContainer extends ConfigurationItem {

    List<Task> getTasks();

    /** The tasks of the container and those inside its task groups. */
    default List<Task> getAllTasks() {
        List<Task> all = new ArrayList<>();
        getTasks().forEach(task -> {
            all.add(task);
            if (task instanceof TaskGroup group) {
                all.addAll(group.getAllTasks());
            }
        });
        return all;
    }

    default void addTask(Task task, int index) {
        getTasks().add(index, task);
    }

    Release getRelease();
}
