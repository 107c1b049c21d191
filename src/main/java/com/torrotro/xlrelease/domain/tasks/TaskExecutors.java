/*
 * Spring collects every TaskExecutor bean into a map keyed by the class each one serves. It
 * refuses two executors for the same class. A lookup starts at the task's runtime class and climbs
 * its superclasses until one has an executor.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.domain.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The task executors, one per task class: the executor of a task is that of its class or of the
 * nearest class it extends.
 */
@Component
public class TaskExecutors {

    private final Map<Class<?>, TaskExecutor<?>> executorsPerClass = new HashMap<>();

    /**
     * The dependency is optional. When it cannot be resolved, Spring skips this call, the map
     * stays empty, and find returns empty for every task.
     */
    @Autowired(required = false)
    public void setTaskExecutors(List<TaskExecutor<?>> executors) {
        executors.forEach(executor -> {
            // put runs before the check, so on a duplicate the map already holds the second
            // executor when the exception is thrown.
            TaskExecutor<?> other = executorsPerClass.put(executor.getTaskClass(), executor);
            if (other != null) {
                throw new IllegalStateException(String.format("Two executors are registered for the task type %s: %s and %s", executor.getTaskClass(), other, executor));
            }
        });
    }

    @SuppressWarnings("unchecked")
    public <T extends Task> Optional<TaskExecutor<T>> find(T task) {
        // Only superclasses are walked, not interfaces. For example, with an executor registered
        // only for Task, a UserInputTask finds nothing under its own class and then matches Task.
        for (Class<?> c = task.getClass(); c != null; c = c.getSuperclass()) {
            if (executorsPerClass.containsKey(c)) {
                return Optional.of((TaskExecutor<T>) executorsPerClass.get(c));
            }
        }
        return Optional.empty();
    }
}
