package com.torrotro.xlrelease.domain.tasks.task;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskUpdater;

import org.springframework.stereotype.Component;

/**
 * Applies the edit of what every task has (title, description, owner, team, planned dates, flag);
 * it serves the task classes that have no updater of their own.
 */
@Component
public class DefaultTaskUpdater implements TaskUpdater {

    @Override
    public Class<? extends Task> getTaskClass() {
        return Task.class;
    }

    @Override
    public Changes update(Task original, Task updated) {
        original.setTitle(updated.getTitle());
        original.setDescription(updated.getDescription());
        original.setOwner(updated.getOwner());
        original.setTeam(updated.getTeam());
        original.setScheduledStartDate(updated.getScheduledStartDate());
        original.setDueDate(updated.getDueDate());
        original.setPlannedDuration(updated.getPlannedDuration());
        original.setWaitForScheduledStartDate(updated.isWaitForScheduledStartDate());
        original.setFlagStatus(updated.getFlagStatus());
        original.setFlagComment(updated.getFlagComment());
        original.checkDatesValidity();
        Changes changes = new Changes();
        changes.update(original);
        return changes;
    }
}
