/*
 * Converts plugin tasks to and from the full task view used by clients. Going out, the
 * configuration's input and output properties are rendered one by one, with any bound variable
 * taken from the task's variable mapping under the key "configuration.<name>". Coming in, a new
 * task is built from the view's script definition type, and each property and its variable binding
 * are written back together. For that reason the separate variable-mapping step does nothing. A
 * task with no configuration is shown only by its id and type.
 */
package com.torrotro.xlrelease.domain.tasks.plugin;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.builder.PluginTaskBuilder;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.PluginTask;
import com.torrotro.xlrelease.domain.PluginTaskConfiguration;
import com.torrotro.xlrelease.domain.TaskDefinition;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.variable.VariableViewHelper;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.converters.BaseTaskViewConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.Tuple2;

@Component
public class PluginTaskViewConverter extends BaseTaskViewConverter<PluginTask> {

    private final ConfigurationRepository configurationRepository;

    @Autowired
    public PluginTaskViewConverter(final ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    @Override
    protected Class<PluginTask> getTaskClass() {
        return PluginTask.class;
    }

    @Override
    public TaskFullView toFullView(final PluginTask task, final List<Type> allowedTaskTypesForAuthenticatedUser) {
        // Without a configuration there are no property descriptors, so the base conversion is
        // skipped and only the id and type are set.
        if (task.getConfiguration() == null) {
            TaskFullView bareView = new TaskFullView();
            bareView.setId(task.getId());
            bareView.setType(task.getType().toString());
            return bareView;
        } else {
            // The base view is filled first, and the plugin-specific fields below are then added
            // to its property maps.
            TaskFullView view = super.toFullView(task, allowedTaskTypesForAuthenticatedUser);
            PluginTaskConfiguration configuration = task.getConfiguration();
            Map<String, String> variableMapping = task.getVariableMapping();

            view.setScriptDefinitionType(configuration.getType().toString());
            // Input properties are rendered with useViewForStrings false and output properties
            // with true. Each lookup reads the same "configuration." key that
            // updateVariableMappingOfProperty writes.
            configuration.getInputProperties().forEach(pd -> {
                view.getInputProperties().put(pd.getName(), getViewValue(pd, configuration, variableMapping, false));
            });

            configuration.getOutputProperties().forEach(pd -> {
                view.getOutputProperties().put(pd.getName(), getViewValue(pd, configuration, variableMapping, true));
            });
            view.setTypeDisplayGroup(TaskDefinition.getDisplayGroup(configuration.getType()));
            view.setTypeDisplayName(TaskDefinition.getDisplayName(configuration.getType()));

            return view;
        }
    }

    @Override
    protected PluginTask fromView(final TaskFullView view) {
        // The cast lets withStatusLine be called on the builder returned by withId. Every property
        // starts from whatever the newly built configuration holds.
        PluginTask task = ((PluginTaskBuilder) TaskBuilder.newPluginTask(view.getScriptDefinitionType()).withId(view.getId())).withStatusLine(view.getStatusLine()).build();
        PluginTaskConfiguration configuration = task.getConfiguration();
        // Only names that have a descriptor are read from the view maps, so extra view keys are
        // ignored.
        fillProperties(view.getInputProperties(), configuration.getInputProperties(), task);
        fillProperties(view.getOutputProperties(), configuration.getOutputProperties(), task);
        return task;
    }

    @Override
    protected void fillVariableMappings(final TaskFullView view, final PluginTask task) {
        // Filling the properties also fills the variable mappings
        // see updateVariableMappingOfProperty
    }

    private void fillProperties(final Map<String, Object> viewProperties, final Collection<PropertyDescriptor> propertyDescriptors, final PluginTask task) {
        PluginTaskConfiguration configuration = task.getConfiguration();
        propertyDescriptors.forEach(pd -> {
            String propertyName = pd.getName();
            Object viewValue = viewProperties.get(propertyName);
            // Covers both an explicit null and a missing key. The property is cleared, but any
            // existing variable mapping for it is left as it is.
            if (viewValue == null) {
                configuration.setProperty(propertyName, null);
            } else {
                // The helper splits the view value into a bound variable name (_1) and a plain
                // value (_2). Either one may be absent.
                Tuple2<String, Object> variableAndValue = VariableViewHelper.fromView(pd, viewValue, configurationRepository);
                String variable = variableAndValue._1();
                Object value = variableAndValue._2();

                // Collection kinds are copied into the concrete type the model needs, and other
                // kinds pass through unchanged. For example, a SET_OF_STRING value of ["a","a"]
                // becomes a HashSet holding just "a".
                if (value != null) {
                    // The model does not accept json arrays - it needs java.util.Collection
                    switch (pd.getKind()) {
                        case SET_OF_STRING:
                        case SET_OF_CI:
                            value = new HashSet((Collection) value);
                            break;
                        case LIST_OF_CI:
                        case LIST_OF_STRING:
                            value = new ArrayList((Collection) value);
                            break;
                    }
                }
                configuration.setProperty(propertyName, value);
                // This runs even when the value is null, so a property bound only to a variable
                // still gets its mapping.
                updateVariableMappingOfProperty(task, propertyName, variable);
            }
        });
    }

    private void updateVariableMappingOfProperty(final PluginTask task, final String propertyName, final String variableName) {
        String fqPropertyName = "configuration." + propertyName;
        Map<String, String> variableMapping = task.getVariableMapping();
        // A null or empty variable name removes the binding, which unbinds a property that was
        // previously mapped.
        if (Strings.isNotEmpty(variableName)) {
            variableMapping.put(fqPropertyName, variableName);
        } else {
            variableMapping.remove(fqPropertyName);
        }
    }

    private Object getViewValue(final PropertyDescriptor pd, final PluginTaskConfiguration configuration, final Map<String, String> variableMapping, final boolean useViewForStrings) {
        return VariableViewHelper.toView(pd, variableMapping.get("configuration." + pd.getName()), configuration.getProperty(pd.getName()), useViewForStrings);
    }


}
