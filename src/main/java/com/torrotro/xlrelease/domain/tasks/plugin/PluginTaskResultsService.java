package com.torrotro.xlrelease.domain.tasks.plugin;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.PluginTask;
import com.torrotro.xlrelease.domain.PluginTaskConfiguration;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.ReleaseVariablesUpdateOperation;
import com.torrotro.xlrelease.events.TaskStatusLineOperation;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.ResumePluginTask;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Applies a {@link PluginTaskResults} snapshot back onto the {@link PluginTask}: writes the output
 * property values into the task configuration and, through the variable mapping, into release
 * variables, updates the status line and suspension state, and registers a
 * {@link ResumePluginTask} post action when a resume is scheduled.
 */
@Component
public class PluginTaskResultsService {
    private static final Logger logger = LoggerFactory.getLogger(PluginTaskResultsService.class);

    /**
     * Maximum size, in characters, of a String output property value. A longer value is truncated,
     * with {@link #OUTPUT_TRUNCATED_MARKER} appended so the cut is visible.
     */
    static final int MAX_OUTPUT_PROPERTY_SIZE = 1_000_000;
    /**
     * The marker follows the cut, so a truncated value is 1,000,000 characters plus the marker's
     * length.
     */
    static final String OUTPUT_TRUNCATED_MARKER = " ...(value truncated: it exceeded %s characters)".formatted(MAX_OUTPUT_PROPERTY_SIZE);

    private final CiIdService ciIdService;

    public PluginTaskResultsService(final CiIdService ciIdService) {
        this.ciIdService = ciIdService;
    }

    /**
     * Resolve a results snapshot onto {@code task} and return the {@link Changes} for the caller to
     * persist. Results whose executionId no longer matches the task's live execution are discarded
     * (empty Changes).
     * <p>
     * {@code clearVariableMappings} drops the task's output variable mappings once the task is no
     * longer suspended.
     */
    public Changes resolveResults(final PluginTask task, final PluginTaskResults results,
                                  final boolean clearVariableMappings) {
        // Apply only if this executionId is still the live one.
        if (!task.isStillExecutingScript(results.executionId())) {
            logger.debug("Will not save results of plugin task '{}': it has been aborted or already moved on.", task.getId());
            // Empty Changes means nothing is persisted: status line, suspension and variables are
            // all left as they were.
            return new Changes();
        }

        // An absent status line never blanks a previously set value.
        if (results.statusLine() != null) {
            task.setStatusLine(results.statusLine());
        }
        // Exactly one suspension state is applied: the delay wins over awaitSignal, and a result
        // with neither clears any earlier suspension.
        if (results.resumeDelaySeconds() != null) {
            task.suspendFor(results.resumeDelaySeconds());
        } else if (results.awaitSignal()) {
            task.awaitSignal();
        } else {
            task.resetSuspension();
        }

        // Applied after the suspension state is set, because hasScheduledResume and isSuspended
        // below read that state.
        final Changes changes = applyOutputProperties(task, results.outputProperties());
        changes.update(task);
        changes.update(task.getConfiguration());
        // This reads the task's status line, so one set on an earlier run is re-emitted even when
        // these results carried none.
        if (StringUtils.hasText(task.getStatusLine())) {
            changes.addOperation(new TaskStatusLineOperation(task, task.getStatusLine()));
        }
        // The resume is registered as a post action only when a resume is scheduled.
        if (task.hasScheduledResume()) {
            changes.addPostAction(new ResumePluginTask(task));
        }

        // Mappings are kept while suspended, because a resumed run still needs them to write its
        // outputs into release variables.
        if (clearVariableMappings && !task.isSuspended()) {
            clearVariableMappings(task);
        }
        return changes;
    }

    /** Write each output property into the task configuration and the release variable it is mapped to. */
    private Changes applyOutputProperties(final PluginTask task, final Map<String, Object> outputValues) {
        Changes changes = new Changes();

        Release release = task.getRelease();
        PluginTaskConfiguration configuration = task.getConfiguration();

        Map<String, Object> newVariableValues = new HashMap<>();
        Map<String, Object> newPasswordVariableValues = new HashMap<>();

        for (PropertyDescriptor propertyDescriptor : configuration.getOutputProperties()) {
            final String propertyName = propertyDescriptor.getName();
            Object value = outputValues.get(propertyName);
            // A missing or null output leaves the previous configuration value and its mapped
            // variable untouched.
            if (value == null) {
                logger.debug("Plugin task {} did not return a value for output property {}", task.getId(), propertyName);
                continue;
            }
            // Bounding happens before the write, so the configuration and the variable both
            // receive the same truncated value.
            value = boundedValue(task, propertyName, value);

            configuration.setProperty(propertyName, value);
            // Mapping keys carry a "configuration." prefix, e.g. output "url" is looked up as
            // "configuration.url".
            String variableName = task.getVariableMapping().get("configuration." + propertyName);
            if (Strings.isNullOrEmpty(variableName)) {
                continue;
            }
            // Password outputs go into the password variable values, kept apart from plain
            // variables.
            if (propertyDescriptor.isPassword()) {
                newPasswordVariableValues.put(variableName, value);
            } else {
                newVariableValues.put(variableName, value);
            }
        }

        // Cloned before any change so the update operation carries both the old and the new
        // variable values.
        List<Variable> oldVariables = CiCloneHelper.cloneCis(release.getVariables());
        // Called even when both maps are empty, so the update operation is added on every applied
        // result.
        release.setVariableValues(newVariableValues);
        release.setPasswordVariableValues(newPasswordVariableValues);
        VariablePersistenceHelper.fixUpVariableIds(release.getId(), release.getVariables(), ciIdService);

        changes.addOperation(
            new ReleaseVariablesUpdateOperation(oldVariables, release.getVariables(), /*notifyUsers=*/true)
        );

        return changes;
    }

    /**
     * Bound a String output value to {@link #MAX_OUTPUT_PROPERTY_SIZE}, cutting at that exact number
     * of characters and appending {@link #OUTPUT_TRUNCATED_MARKER} so the cut is visible. Non-text
     * values and values already within the limit pass through unchanged.
     */
    private static Object boundedValue(final PluginTask task, final String propertyName, final Object value) {
        // Only String values are bounded; any other type passes through whatever its size.
        if (!(value instanceof String text) || text.length() <= MAX_OUTPUT_PROPERTY_SIZE) {
            return value;
        }
        logger.warn("Truncating output property {} of plugin task {}: {} characters exceeds the {} cap",
            propertyName, task.getId(), text.length(), MAX_OUTPUT_PROPERTY_SIZE);
        // Example: a 1,200,000-character string keeps its first 1,000,000 characters, then the
        // marker.
        return text.substring(0, MAX_OUTPUT_PROPERTY_SIZE) + OUTPUT_TRUNCATED_MARKER;
    }

    private void clearVariableMappings(final PluginTask task) {
        logger.debug("Clearing variable mappings for output properties from plugin task: {}", task);
        // Mappings are removed only for declared output properties; input mappings stay.
        task.getConfiguration().getOutputProperties()
            .forEach(property -> task.getVariableMapping().remove("configuration." + property.getName()));
    }
}
