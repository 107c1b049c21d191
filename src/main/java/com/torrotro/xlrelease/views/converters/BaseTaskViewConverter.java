package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.List;

/**
 * Turns the tasks of one class into their views (toFullView) and back (fromView, then
 * fillVariableMappings).
 */
public abstract class BaseTaskViewConverter<T extends Task> {

    protected abstract Class<T> getTaskClass();

    /** The view of what every task has: id, type and title. */
    public TaskFullView toFullView(T task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        TaskFullView view = new TaskFullView();
        view.setId(task.getId());
        view.setType(task.getType().toString());
        view.setTitle(task.getTitle());
        return view;
    }

    protected abstract T fromView(TaskFullView view);

    protected abstract void fillVariableMappings(TaskFullView view, T task);
}
