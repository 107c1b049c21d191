package com.torrotro.xlrelease.domain.tasks.task;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.PluginTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.tasks.TaskUpdater;
import com.torrotro.xlrelease.service.TaskConcurrencyService;

import java.util.EnumSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Applies the edit of what every task has (title, description, owner, team, planned dates, flag);
 * it serves the task classes that have no updater of their own.
 */
@Component
public class DefaultTaskUpdater implements TaskUpdater {

    @Autowired
    protected TaskConcurrencyService taskConcurrencyService;

    @Override
    public Class<? extends Task> getTaskClass() {
        return Task.class;
    }

    /** An edit that may change all properties. */
    @Override
    public Changes update(Task original, Task updated) {
        return update(original, updated, EnumSet.of(TaskUpdateDirective.UPDATE_ALL_PROPERTIES));
    }

    /** Applies the edit as far as the directives allow: what every task has only with all properties. */
    public Changes update(Task original, Task updated, Set<TaskUpdateDirective> updateDirectives) {
        Changes changes = new Changes();
        if (hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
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
            changes.update(original);
        }
        return changes;
    }

    protected boolean hasDirectiveToUpdateAllProperties(Task task, Set<TaskUpdateDirective> updateDirectives) {
        return updateDirectives.contains(TaskUpdateDirective.UPDATE_ALL_PROPERTIES);
    }

    /** Gives the original task the variable mapping of the updated one, for the tasks that have one. */
    protected void updateVariableMapping(Task original, Task updated) {
        if (original instanceof PluginTask task && updated instanceof PluginTask source) {
            task.getVariableMapping().clear();
            task.getVariableMapping().putAll(source.getVariableMapping());
        }
    }
}
