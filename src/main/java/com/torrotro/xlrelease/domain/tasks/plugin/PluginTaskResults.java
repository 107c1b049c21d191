package com.torrotro.xlrelease.domain.tasks.plugin;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A self-contained, serializable snapshot of one execution's output properties and outcome,
 * without any reference to the plugin's object graph.
 *
 * @param executionId the task's execution id when the results were produced; results are applied
 *        only while it still matches the task's live execution
 * @param statusLine  the status line to persist to the task, if any
 */
public record PluginTaskResults(
        Map<String, Object> outputProperties,
        String executionId,
        String statusLine,
        Integer resumeDelaySeconds,
        boolean awaitSignal) implements Serializable {

    /**
     * A null map becomes an empty one; the HashMap copy drops insertion order and keeps null
     * values, and serialization succeeds only if every value is serializable.
     */
    public PluginTaskResults {
        // A defensive unmodifiable copy so no consumer may mutate the snapshot in place.
        // Unmodifiable (not Map.copyOf) because an output value can be null.
        outputProperties = outputProperties == null
                ? Map.of()
                : Collections.unmodifiableMap(new HashMap<>(outputProperties));
    }

    /** Whether the execution suspended the task: a resume delay or a wait for a signal. */
    public boolean isSuspending() {
        // Both fields may be set; resolveResults then gives the resume delay precedence over the
        // signal wait.
        return resumeDelaySeconds != null || awaitSignal;
    }
}
