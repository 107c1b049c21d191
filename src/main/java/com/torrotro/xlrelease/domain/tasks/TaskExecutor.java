package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.script.TaskSoftReference;

/**
 * Runs the tasks of one class once they are in progress. The run ends through the release actor
 * service (finish, fail or save the results), naming the task's execution id.
 */
public interface TaskExecutor<T extends Task> {

    Class<T> getTaskClass();

    void execute(TaskSoftReference<T> taskRef);
}
