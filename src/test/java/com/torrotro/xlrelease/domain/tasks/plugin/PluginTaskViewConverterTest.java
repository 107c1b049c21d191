/*
 * Converts a plugin task to a full view and back. It checks that inputs show their values, that a
 * mapped output shows its variable expression, and that the round trip keeps the id, the inputs
 * and the mapping.
 */
package com.torrotro.xlrelease.domain.tasks.plugin;

import com.torrotro.xlrelease.domain.PluginTask;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PluginTaskViewConverterTest {

    @Test
    void aMappedOutputShowsItsVariableAndTheViewGivesTheTaskBack() {
        // The lookup function returns null for any id.
        PluginTaskViewConverter converter = new PluginTaskViewConverter(id -> null);
        PluginTask task = PluginTaskResultsServiceTest.task("test.Text");
        task.getConfiguration().setProperty("name", "Ann");
        task.getConfiguration().setProperty("text", "Hello");

        TaskFullView view = converter.toFullView(task, List.of());
        // text shows ${out}, its mapped variable, not the stored "Hello". The display group is the
        // part of the type before the dot.
        assertEquals(List.of("test.Text", "test", "Ann", "${out}"), List.of(view.getScriptDefinitionType(), view.getTypeDisplayGroup(),
                view.getInputProperties().get("name"), view.getOutputProperties().get("text")));

        PluginTask back = converter.fromView(view);
        assertEquals(List.of(task.getId(), "Ann"), List.of(back.getId(), back.getConfiguration().getProperty("name")));
        // Only the output mapping comes back, because name was set as a value and not mapped.
        assertEquals(Map.of("configuration.text", "${out}"), back.getVariableMapping());
    }
}
