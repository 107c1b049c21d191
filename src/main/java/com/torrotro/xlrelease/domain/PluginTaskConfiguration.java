package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Collection;

/**
 * The inputs and outputs of a plugin task, stored under the task's id; each task type that a
 * plugin declares extends this type with its input properties (category "input") and output
 * properties (category "output").
 */
@Metadata(label = "Plugin task configuration", virtual = true)
public class PluginTaskConfiguration extends BaseConfigurationItem {

    public static final String INPUT_CATEGORY = "input";
    public static final String OUTPUT_CATEGORY = "output";

    public Collection<PropertyDescriptor> getInputProperties() {
        return propertiesOf(INPUT_CATEGORY);
    }

    public Collection<PropertyDescriptor> getOutputProperties() {
        return propertiesOf(OUTPUT_CATEGORY);
    }

    private Collection<PropertyDescriptor> propertiesOf(String category) {
        return getType().getDescriptor().getPropertyDescriptors().stream().filter(pd -> category.equals(pd.getCategory())).toList();
    }
}
