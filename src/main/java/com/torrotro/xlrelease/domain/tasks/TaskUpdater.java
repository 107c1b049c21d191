package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Task;

/**
 * Applies an edit to the tasks of one class.
 */
public interface TaskUpdater {

    Class<? extends Task> getTaskClass();

    /** Gives the original task what the updated one changes; returns the items changed and removed. */
    Changes update(Task original, Task updated);
}
