/*
 * Checks how TaskExecutors picks an executor by task class. An executor registered for a class
 * also serves that class's subclasses, a task with no matching class finds nothing, and
 * registering two executors for one class throws IllegalStateException.
 */
package com.torrotro.xlrelease.domain.tasks;

import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.script.TaskSoftReference;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskExecutorsTest {

    /**
     * The record component getTaskClass also gives an accessor of that name, so each instance
     * reports the class it was built with, and execute does nothing.
     */
    private record Executor<T extends Task>(Class<T> getTaskClass) implements TaskExecutor<T> {
        @Override
        public void execute(TaskSoftReference<T> taskRef) {
        }
    }

    /** A kind of script task that a plugin might add. */
    private static class OtherScriptTask extends CustomScriptTask {
    }

    @Test
    void aTaskIsRunByTheExecutorOfItsClassOrOfTheNearestClassItExtends() {
        TaskExecutors executors = new TaskExecutors();
        Executor<CustomScriptTask> scripts = new Executor<>(CustomScriptTask.class);
        executors.setTaskExecutors(List.of(scripts));

        // OtherScriptTask has no executor of its own, so the one for its superclass
        // CustomScriptTask is returned. Plain Task is above that class rather than below it, so it
        // finds none.
        assertEquals(scripts, executors.find(new OtherScriptTask()).orElseThrow());
        assertTrue(executors.find(new Task()).isEmpty());
    }

    @Test
    void twoExecutorsOfOneClassAreRefused() {
        TaskExecutors executors = new TaskExecutors();
        assertThrows(IllegalStateException.class, () -> executors.setTaskExecutors(List.of(new Executor<>(Task.class), new Executor<>(Task.class))));
    }
}
