package com.torrotro.xlrelease.domain.tasks.plugin;

import com.torrotro.xlrelease.osgi.api.tasks.TaskExecutionResult;

import java.time.Duration;

/**
 * The engine-side outcome of one run of a plugin task type's {@code execute()}, into which the
 * {@link TaskExecutionResult} is collapsed. Only FAILED carries a message.
 */
public record PluginTaskOutcome(Kind kind, String message, Duration delay, PluginTaskResults results) {

    /** The four ways a plugin task type's {@code execute()} can settle the task. */
    public enum Kind { COMPLETED, FAILED, SUSPEND_FOR, AWAIT_SIGNAL }

    /** Builds the {@link PluginTaskResults} for a completed run. */
    @FunctionalInterface
    public interface ResultsFactory {
        /**
         * resumeDelaySeconds is null unless the run suspends for a delay; awaitSignal is true only
         * for AWAIT_SIGNAL.
         */
        PluginTaskResults create(Integer resumeDelaySeconds, boolean awaitSignal);
    }

    /**
     * Collapses a plugin's {@link TaskExecutionResult} into the engine outcome, building the
     * {@link PluginTaskResults} through the supplied {@code results} factory. A {@code null} result
     * (a plugin that violates the contract) settles as FAILED with a diagnostic rather than an NPE.
     */
    public static PluginTaskOutcome from(final TaskExecutionResult result, final ResultsFactory results) {
        if (result == null) {
            // Results are still built, so output properties the plugin set before returning null
            // are kept.
            return new PluginTaskOutcome(Kind.FAILED,
                    "The plugin returned no result. An implementation of TaskExecutorExtension.execute must "
                            + "return one of TaskExecutionResult.completed(), failed(message), suspendFor(duration) "
                            + "or awaitSignal().",
                    null, results.create(null, false));
        }
        // A pattern switch with no default must be exhaustive, so a new TaskExecutionResult kind
        // fails to compile here until it is handled.
        return switch (result) {
            case TaskExecutionResult.Completed ignored ->
                    new PluginTaskOutcome(Kind.COMPLETED, null, null, results.create(null, false));
            case TaskExecutionResult.Failed failed ->
                    new PluginTaskOutcome(Kind.FAILED, failed.message(), null, results.create(null, false));
            case TaskExecutionResult.SuspendFor suspend ->
                    new PluginTaskOutcome(Kind.SUSPEND_FOR, null, suspend.delay(),
                            results.create(toWholeSeconds(suspend.delay()), false));
            case TaskExecutionResult.AwaitSignal ignored ->
                    new PluginTaskOutcome(Kind.AWAIT_SIGNAL, null, null, results.create(null, true));
        };
    }

    /**
     * Delays are stored as whole seconds. A fractional duration is rounded up to the next whole
     * second, so a resume is never scheduled earlier than the plugin asked.
     */
    private static Integer toWholeSeconds(final Duration delay) {
        // Example: 1.5 s gives 1 + 1 = 2; exactly 2 s gives 2; 0.2 s gives 0 + 1 = 1.
        final long seconds = delay.getSeconds() + (delay.getNano() > 0 ? 1 : 0);
        // Capped at Integer.MAX_VALUE seconds (about 68 years) instead of overflowing on the int
        // cast.
        return (int) Math.min(seconds, Integer.MAX_VALUE);
    }
}
