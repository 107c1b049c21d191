package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A task that a plugin runs: its configuration, of the task type that the plugin declares, holds
 * the inputs and outputs; an output mapped to a release variable ("configuration.&lt;property&gt;"
 * to "${key}") gives the variable its value. A run may suspend the task until a given time or a
 * signal.
 */
@Metadata(label = "Plugin task")
public class PluginTask extends Task {

    /** The last segment of the configuration's id, under the task's id. */
    public static final String CONFIGURATION_NAME = "configuration";

    @Property(required = false)
    private PluginTaskConfiguration configuration;

    @Property(required = false)
    private Map<String, String> variableMapping = new HashMap<>();

    @Property(required = false)
    private String statusLine;

    @Property(required = false)
    private Date resumeAt;

    @Property(required = false)
    private boolean waitingForSignal;

    /** The configuration is kept under the task's id, so that it is stored with the task. */
    @Override
    public void setId(String id) {
        super.setId(id);
        if (configuration != null && id != null) {
            configuration.setId(id + "/" + CONFIGURATION_NAME);
        }
    }

    /** Whether the results of the run with this execution id still apply: the task runs as it. */
    public boolean isStillExecutingScript(String executionId) {
        return isActive() && executionId != null && executionId.equals(getExecutionId());
    }

    /** Suspends the task, to resume once the seconds have passed. */
    public void suspendFor(Integer seconds) {
        resumeAt = new Date(System.currentTimeMillis() + seconds * 1000L);
        waitingForSignal = false;
    }

    public void awaitSignal() {
        resumeAt = null;
        waitingForSignal = true;
    }

    public void resetSuspension() {
        resumeAt = null;
        waitingForSignal = false;
    }

    public boolean hasScheduledResume() {
        return resumeAt != null;
    }

    public boolean isSuspended() {
        return resumeAt != null || waitingForSignal;
    }

    /** The plugin that declares the task type is not installed (any more). */
    public boolean isUnknown() {
        return configuration == null || !configuration.getType().exists();
    }

    public PluginTaskConfiguration getConfiguration() { return configuration; }
    public void setConfiguration(PluginTaskConfiguration configuration) {
        this.configuration = configuration;
        setId(getId());
    }
    public Map<String, String> getVariableMapping() { return variableMapping; }
    public String getStatusLine() { return statusLine; }
    public void setStatusLine(String statusLine) { this.statusLine = statusLine; }
    public Date getResumeAt() { return resumeAt; }
}
