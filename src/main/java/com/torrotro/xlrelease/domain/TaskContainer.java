package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

/**
 * What holds tasks: a phase or a task group.
 */
public interface TaskContainer extends ConfigurationItem {

    List<Task> getTasks();

    void addTask(Task task, int index);

    Release getRelease();
}
