package com.torrotro.xlrelease.osgi.api.tasks;

import java.time.Duration;

/**
 * How a run of a plugin task ends: completed, failed with a message, suspended for a delay, or
 * waiting for a signal to resume.
 */
public sealed interface TaskExecutionResult {

    record Completed() implements TaskExecutionResult {
    }

    record Failed(String message) implements TaskExecutionResult {
    }

    record SuspendFor(Duration delay) implements TaskExecutionResult {
    }

    record AwaitSignal() implements TaskExecutionResult {
    }

    static TaskExecutionResult completed() {
        return new Completed();
    }

    static TaskExecutionResult failed(String message) {
        return new Failed(message);
    }

    static TaskExecutionResult suspendFor(Duration delay) {
        return new SuspendFor(delay);
    }

    static TaskExecutionResult awaitSignal() {
        return new AwaitSignal();
    }
}
