package com.torrotro.xlrelease.osgi.api.tasks;

import com.torrotro.xlrelease.osgi.api.spring.HostExtensionPoint;

/**
 * Runs the plugin tasks of one task type.
 */
public interface TaskExecutorExtension extends HostExtensionPoint {

    /** The task type this extension runs, e.g. {@code example.Hello}. */
    String getTaskType();

    TaskExecutionResult execute(TaskExecutionContext context) throws Exception;

    /** Called when a running or suspended task is aborted; does nothing unless overridden. */
    default void onAbort(TaskExecutionContext context) {
    }
}
