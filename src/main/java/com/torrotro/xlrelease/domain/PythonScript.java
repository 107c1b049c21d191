package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Collection;

/**
 * The script of a custom script task, stored under the task's id; the kinds of script that plugins
 * declare add their input properties (category "input") and output properties.
 */
@Metadata(label = "Script")
public class PythonScript extends BaseConfigurationItem {

    public static final String INPUT_CATEGORY = "input";

    @Property(required = false, asContainment = true)
    private CustomScriptTask customScriptTask;

    public Collection<PropertyDescriptor> getInputProperties() {
        return getType().getDescriptor().getPropertyDescriptors().stream().filter(pd -> INPUT_CATEGORY.equals(pd.getCategory())).toList();
    }

    public void setCustomScriptTask(CustomScriptTask customScriptTask) { this.customScriptTask = customScriptTask; }
}
