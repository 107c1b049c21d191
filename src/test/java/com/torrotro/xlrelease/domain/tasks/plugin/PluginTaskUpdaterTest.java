/*
 * Checks that a configuration update copies the updated configuration values and variable mapping
 * onto the original task. The original's title stays, and a password sent back in encrypted form
 * keeps its stored plain value.
 */
package com.torrotro.xlrelease.domain.tasks.plugin;

import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.PluginTask;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.service.TaskConcurrencyService;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PluginTaskUpdaterTest {

    @Test
    void aConfigurationUpdateCopiesTheValuesAndMappingButKeepsAPasswordSentBackEncrypted() {
        // An anonymous subclass with an instance initializer sets the concurrency service field
        // directly, without a container.
        PluginTaskUpdater updater = new PluginTaskUpdater() {
            {
                taskConcurrencyService = new TaskConcurrencyService();
            }
        };
        PluginTask original = PluginTaskResultsServiceTest.task("test.Text");
        original.setTitle("Kept");
        // The original holds the secret in plain form.
        original.getConfiguration().setProperty("secret", "s3cret");
        PluginTask updated = PluginTaskResultsServiceTest.task("test.Text");
        updated.setTitle("Ignored");
        updated.getConfiguration().setProperty("name", "Ann");
        // The update carries the same secret encrypted, as a client would send back a value it
        // received encrypted.
        updated.getConfiguration().setProperty("secret", PasswordEncrypter.getInstance().encrypt("s3cret"));
        updated.getVariableMapping().put("configuration.name", "${who}");

        // Only the original task is reported as updated, and the directive limits the update to
        // configuration.
        assertEquals(List.of(original), List.copyOf(updater.update(original, updated, EnumSet.of(TaskUpdateDirective.UPDATE_TASK_CONFIGURATION)).getUpdatedItems()));
        // The title "Ignored" is not copied, name is copied, and secret keeps the original's plain
        // value.
        assertEquals(List.of("Kept", "Ann", "s3cret"), List.of(original.getTitle(), original.getConfiguration().getProperty("name"), original.getConfiguration().getProperty("secret")));
        // The mapping gains configuration.name and keeps configuration.text.
        assertEquals(Map.of("configuration.text", "${out}", "configuration.name", "${who}"), original.getVariableMapping());
    }
}
