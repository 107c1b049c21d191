/*
 * Checks how a plugin's TaskExecutionResult is mapped to an outcome kind and results, including
 * the rounding of suspension delays and the null case.
 */
package com.torrotro.xlrelease.domain.tasks.plugin;

import com.torrotro.xlrelease.osgi.api.tasks.TaskExecutionResult;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PluginTaskOutcomeTest {

    /**
     * The factory passes only the delay and the await flag into the results and fixes the other
     * fields, so the tests can read back what the outcome computed.
     */
    private static final PluginTaskOutcome.ResultsFactory results =
            (delay, awaitSignal) -> new PluginTaskResults(null, "1", null, delay, awaitSignal);

    @Test
    void aSuspensionIsRoundedUpToWholeSeconds() {
        PluginTaskOutcome outcome = PluginTaskOutcome.from(TaskExecutionResult.suspendFor(Duration.ofMillis(1500)), results);
        assertEquals(PluginTaskOutcome.Kind.SUSPEND_FOR, outcome.kind());
        // 1500 ms rounds up to 2 s rather than down to 1.
        assertEquals(2, outcome.results().resumeDelaySeconds());
    }

    @Test
    void noResultFails() {
        assertEquals(PluginTaskOutcome.Kind.FAILED, PluginTaskOutcome.from(null, results).kind());
    }
}
