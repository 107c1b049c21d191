/*
 * Builds a plugin task with a registered synthetic type and a release variable mapped to its
 * output, then feeds results into the results service. It checks that an oversized output is cut
 * in both the task and the variable, that the status line is set, and that results carrying
 * another execution id change nothing. The task builder is shared by the updater and view
 * converter tests.
 */
package com.torrotro.xlrelease.domain.tasks.plugin;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PluginTask;
import com.torrotro.xlrelease.domain.PluginTaskConfiguration;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.annotation.MergedAnnotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

class PluginTaskResultsServiceTest {

    /** A task of type test.Text (an output "text" mapped to ${out}) that runs as execution E1. */
    static PluginTask task(String type) {
        // The descriptor registry is global, so the type is registered only once even though
        // several tests build tasks of it.
        if (!Type.valueOf(type).exists()) {
            // The new descriptor uses PluginTaskConfiguration's descriptor as its super type, so
            // the task's configuration is of this type.
            Descriptor descriptor = new Descriptor(Type.valueOf(type), Type.valueOf(PluginTaskConfiguration.class).getDescriptor(), "", "", false);
            // Two input properties, name and secret, and one output property, text, all strings.
            Map.of("name", "input", "secret", "input", "text", "output").forEach((name, category) -> {
                // Synthesizes a Property annotation from a map of attributes; only secret gets
                // password set to true.
                Property property = MergedAnnotation.of(Property.class, Map.of("category", category, "password", name.equals("secret"))).synthesize();
                descriptor.addSyntheticProperty(new PropertyDescriptor(descriptor, name, PropertyKind.STRING, property, ""));
            });
            DescriptorRegistry.register(descriptor);
        }
        Release release = new Release();
        release.setId("Applications/Release1");
        Phase phase = new Phase();
        phase.setId("Applications/Release1/Phase1");
        release.addPhase(phase, 0);
        Variable out = VariableHelper.newStringVariable("out");
        out.setId("Applications/Release1/Variable1");
        // The variable out belongs to the release, which is where the mapped output is written.
        release.addVariable(out);
        PluginTask task = TaskBuilder.newPluginTask(type).build();
        task.setId("Applications/Release1/Phase1/Task1");
        task.setContainer(phase);
        // The task is in progress and runs as execution E1, which the results below must match to
        // be applied.
        task.setStatus(TaskStatus.IN_PROGRESS);
        task.setExecutionId("E1");
        // Maps the text output to ${out}, so resolving results also sets the release variable.
        task.getVariableMapping().put("configuration.text", "${out}");
        return task;
    }

    @Test
    void aLongTextOutputIsCutInTheTaskAndItsVariableAndResultsOfAnotherExecutionAreLeft() {
        PluginTaskResultsService service = new PluginTaskResultsService(new CiIdService(mock(RepositoryService.class)));
        PluginTask task = task("test.Text");
        // The output is 1,000,001 characters, one over the 1,000,000 that are kept.
        service.resolveResults(task, new PluginTaskResults(Map.of("text", "x".repeat(1_000_001)), "E1", "Done", null, false), false);
        String cut = task.getConfiguration().getProperty("text");
        // The cut value is the first 1,000,000 characters followed by the marker.
        assertEquals("x".repeat(1_000_000) + PluginTaskResultsService.OUTPUT_TRUNCATED_MARKER, cut);
        assertEquals(cut, task.getRelease().getVariablesByKeys().get("out").getValue());
        assertEquals("Done", task.getStatusLine());

        // The results carry execution id E0 while the task runs as E1, so nothing is updated and
        // the earlier text stays.
        assertTrue(service.resolveResults(task, new PluginTaskResults(Map.of("text", "late"), "E0", null, null, false), false).getUpdatedItems().isEmpty());
        assertEquals(cut, task.getConfiguration().getProperty("text"));
    }
}
