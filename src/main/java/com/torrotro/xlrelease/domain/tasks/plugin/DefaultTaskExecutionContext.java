package com.torrotro.xlrelease.domain.tasks.plugin;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xlrelease.domain.PluginTask;
import com.torrotro.xlrelease.domain.PluginTaskConfiguration;
import com.torrotro.xlrelease.osgi.api.tasks.SecretRegistry;
import com.torrotro.xlrelease.osgi.api.tasks.TaskExecutionContext;
import com.torrotro.xlrelease.repository.Ids;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The default {@link TaskExecutionContext}, built around a plugin task for one invocation of its
 * task type extension.
 * <p>
 * Input property values are read from the task's configuration. Output properties set by the plugin
 * are held in a collector until {@link #toResults(Integer, boolean)} snapshots them; reading an
 * output property that was not set in this invocation falls back to the value stored in the task's
 * configuration. Only properties the task type declares may be read or written.
 */
public class DefaultTaskExecutionContext implements TaskExecutionContext {

    /**
     * The task is held so the task id, the execution id for the results and the plugin task
     * context can be read from it.
     */
    private final PluginTask task;
    private final PluginTaskConfiguration configuration;
    private final boolean resume;
    /**
     * Insertion-ordered, and it may hold null values: a plugin that sets null records an explicit
     * empty output, distinct from an unset one.
     */
    private final Map<String, Object> outputProperties = new LinkedHashMap<>();
    private final StringBuilder executionLog = new StringBuilder();
    /**
     * Computed once here, so the declared input and output names stay fixed for this context's
     * lifetime.
     */
    private final Set<String> declaredInputNames;
    private final Set<String> declaredOutputNames;

    private String statusLine;

    /** The most characters of the log that its output keeps in memory. */
    private static final int MAX_CAPTURED_LOG = 10_000;
    /** The values of the password inputs, masked in the log. */
    private final SecretRegistry secretRegistry = new SecretRegistry();
    private volatile boolean aborted;
    /** Set with a log sink: the log then goes there too. */
    private DefaultTaskOutput output;

    public DefaultTaskExecutionContext(final PluginTask task, final boolean resume) {
        this.task = task;
        this.configuration = task.getConfiguration();
        this.resume = resume;
        this.declaredInputNames = namesOf(configuration.getInputProperties());
        this.declaredOutputNames = namesOf(configuration.getOutputProperties());
        configuration.getInputProperties().stream().filter(PropertyDescriptor::isPassword)
                .forEach(pd -> secretRegistry.add(configuration.getProperty(pd.getName())));
    }

    private static Set<String> namesOf(final Collection<PropertyDescriptor> descriptors) {
        return descriptors.stream().map(PropertyDescriptor::getName).collect(Collectors.toSet());
    }

    @Override
    public String getTaskId() {
        return task.getId();
    }

    @Override
    public String getReleaseId() {
        // Derived from the task id alone, so the release id is always consistent with getTaskId().
        return Ids.releaseIdFrom(task.getId());
    }

    @Override
    public String getTaskType() {
        return configuration.getType().toString();
    }

    @Override
    public boolean isResume() {
        return resume;
    }

    @Override
    public <T> Optional<T> getInputProperty(final String name, final Class<T> type) {
        requireDeclared(name, declaredInputNames, "input");
        final Object value = configuration.getProperty(name);
        // A stored value of another type makes type::cast throw ClassCastException; a missing
        // value yields an empty Optional.
        return Optional.ofNullable(value).map(type::cast);
    }

    @Override
    public Map<String, Object> getInputProperties() {
        final Map<String, Object> values = new LinkedHashMap<>();
        declaredInputNames.forEach(name -> {
            final Object value = configuration.getProperty(name);
            // Nulls are skipped because Map.copyOf rejects null values; the returned map is
            // unmodifiable and its iteration order is unspecified.
            if (value != null) {
                values.put(name, value);
            }
        });
        return Map.copyOf(values);
    }

    @Override
    public void setOutputProperty(final String name, final Object value) {
        requireDeclared(name, declaredOutputNames, "output");
        outputProperties.put(name, value);
    }

    @Override
    public <T> Optional<T> getOutputProperty(final String name, final Class<T> type) {
        requireDeclared(name, declaredOutputNames, "output");
        // containsKey rather than a null check, so an output explicitly set to null hides the
        // stored configuration value and reads as empty.
        final Object value = outputProperties.containsKey(name)
                ? outputProperties.get(name)
                : configuration.getProperty(name);
        return Optional.ofNullable(value).map(type::cast);
    }

    @Override
    public void log(final String message) {
        // Each message is terminated with the platform line separator, so consecutive calls never
        // run together.
        executionLog.append(message).append(System.lineSeparator());
        if (output != null) {
            output.asPrintStream().println(message);
        }
    }

    @Override
    public boolean isAborted() {
        return aborted;
    }

    /** The run is aborted; the plugin reads that with isAborted(). */
    public void markAborted() {
        aborted = true;
    }

    public SecretRegistry secretRegistry() {
        return secretRegistry;
    }

    /** From now on the log also goes, line by line and with the secrets masked, to the sink. */
    public void setLogSink(final PluginTaskLogSink sink) {
        output = new DefaultTaskOutput("log", sink, secretRegistry, MAX_CAPTURED_LOG, this);
    }

    /** Writes out the last partial line of the log to the sink. */
    public void closeOutputs() {
        if (output != null) {
            output.close();
        }
    }

    @Override
    public void setStatusLine(final String statusLine) {
        this.statusLine = statusLine;
    }

    /**
     * Snapshot the output properties, the task's execution id and the status line together with the
     * requested suspension.
     *
     * @param resumeDelaySeconds the delay after which the task resumes; {@code null} unless it suspends for a delay
     * @param awaitSignal        whether the task waits for an explicit resume
     */
    public PluginTaskResults toResults(final Integer resumeDelaySeconds, final boolean awaitSignal) {
        // The record copies outputProperties, so outputs set after this call do not change the
        // returned snapshot.
        return new PluginTaskResults(outputProperties, task.getExecutionId(), statusLine,
                resumeDelaySeconds, awaitSignal);
    }

    /** The accumulated plugin-emitted execution output. */
    public String getExecutionLog() {
        return executionLog.toString();
    }

    private void requireDeclared(final String name, final Set<String> declared, final String category) {
        if (!declared.contains(name)) {
            // The message lists the declared names, or "(none)" when the task type declares no
            // property of that category.
            throw new IllegalArgumentException(String.format(
                    "Task type '%s' declares no %s property named '%s'. Declared %s properties: %s.",
                    getTaskType(), category, name, category, declared.isEmpty() ? "(none)" : declared));
        }
    }
}
