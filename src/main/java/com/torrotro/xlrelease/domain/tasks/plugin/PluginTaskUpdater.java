/*
 * Adds plugin-specific copying of configuration values to a task update, after the default update
 * has run. Two directive paths lead to the same copy. With the full-update directive, the
 * configuration is recorded in Changes after copying. With UPDATE_TASK_CONFIGURATION, the task
 * itself is recorded before copying. Input values are copied by kind: a checked CI reference, a
 * password that may be kept, or a plain value. Output values are copied as they are. Only names
 * declared on the original configuration are considered. The variable mapping and the
 * last-modified details are refreshed only when one of the two copy paths ran.
 */
package com.torrotro.xlrelease.domain.tasks.plugin;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.PluginTask;
import com.torrotro.xlrelease.domain.PluginTaskConfiguration;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.tasks.task.DefaultTaskUpdater;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Updates a {@link PluginTask}: on top of the default task update, copies the declared input and
 * output property values of the task configuration when the directives allow it.
 */
@Component
public class PluginTaskUpdater extends DefaultTaskUpdater {

    @Override
    public Class<? extends Task> getTaskClass() {
        return PluginTask.class;
    }

    @Override
    public Changes update(final Task original, final Task updated, final Set<TaskUpdateDirective> updateDirectives) {
        // The default update runs first, and its Changes is the object that the branches below add
        // to.
        final Changes changes = super.update(original, updated, updateDirectives);
        boolean taskUpdated = false;
        final PluginTaskConfiguration originalConfiguration = ((PluginTask) original).getConfiguration();
        final PluginTaskConfiguration updatedConfiguration = ((PluginTask) updated).getConfiguration();
        // The full-update check wins: when both directives hold, only this branch runs.
        if (hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            updatePluginTaskConfiguration(originalConfiguration, updatedConfiguration);
            changes.update(originalConfiguration);
            taskUpdated = true;
        } else if (updateDirectives.contains(TaskUpdateDirective.UPDATE_TASK_CONFIGURATION)) {
            changes.update(original);
            updatePluginTaskConfiguration(originalConfiguration, updatedConfiguration);
            taskUpdated = true;
        }
        // With neither directive, the result is just the default update, with no mapping or
        // last-modified refresh.
        if (taskUpdated) {
            updateVariableMapping(original, updated);
            taskConcurrencyService.updateLastModifiedDetails(original);
        }
        return changes;
    }

    /** Copy the input and output property values onto the original configuration. */
    private void updatePluginTaskConfiguration(final PluginTaskConfiguration original, final PluginTaskConfiguration updated) {
        updateInputProperties(original, updated);
        updateOutputProperties(original, updated);
    }

    private void updateInputProperties(final PluginTaskConfiguration original, final PluginTaskConfiguration updated) {
        // Iterate the declared properties rather than the value map.
        for (PropertyDescriptor propertyDescriptor : original.getInputProperties()) {
            final String name = propertyDescriptor.getName();
            // A CI reference must be assignable to the declared referenced type.
            if (propertyDescriptor.getKind() == PropertyKind.CI) {
                // A value that is not a Configuration fails here with a ClassCastException.
                final Configuration ci = (Configuration) updated.getProperty(name);
                // A null reference skips the type check and clears the stored reference.
                if (ci != null) {
                    // On a type mismatch, an IllegalArgumentException names both types and this
                    // property is left unchanged, but properties earlier in the loop are already
                    // copied.
                    Preconditions.checkArgument(ci.getType().getDescriptor().isAssignableTo(propertyDescriptor.getReferencedType()),
                            "Type of CI must be " + propertyDescriptor.getReferencedType().getName() + " got " + ci.getType().getName());
                }
                original.setProperty(name, ci);
            } else if (propertyDescriptor.isPassword() && propertyDescriptor.getKind() == PropertyKind.STRING) {
                // Let PasswordVerificationUtils decide whether the submitted value replaces the stored password.
                final String oldValue = (String) original.getProperty(name);
                final String newValue = (String) updated.getProperty(name);
                // Only STRING-kind passwords take this path; other password kinds fall through to
                // the plain copy below.
                original.setProperty(name, PasswordVerificationUtils.replacePasswordIfNeeded(oldValue, newValue));
            } else {
                original.setProperty(name, updated.getProperty(name));
            }
        }
    }

    private void updateOutputProperties(final PluginTaskConfiguration original, final PluginTaskConfiguration updated) {
        // Output values get no CI check or password handling, so each declared output takes the
        // updated value as it is.
        for (PropertyDescriptor propertyDescriptor : original.getOutputProperties()) {
            final String name = propertyDescriptor.getName();
            original.setProperty(name, updated.getProperty(name));
        }
    }
}
