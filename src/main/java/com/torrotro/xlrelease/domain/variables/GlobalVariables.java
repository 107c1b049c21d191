/*
 * A configuration item with a fixed id that holds the variables every release can use. Each new
 * instance sets that id in its constructor, and addVariable appends to the contained list.
 */
package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The variables that every release can use.
 */
@Metadata(label = "Global variables", root = Metadata.ConfigurationItemRoot.CONFIGURATION)
public class GlobalVariables extends BaseConfigurationItem {

    public static final String GLOBAL_VARIABLES_ID = "Configuration/variables/global";

    @Property(required = false, asContainment = true)
    private List<Variable> variables = new ArrayList<>();

    public GlobalVariables() {
        setId(GLOBAL_VARIABLES_ID);
    }

    /**
     * Appends the variable as given, even when its key is already in the list, and returns the
     * same object so the call can be chained.
     */
    public Variable addVariable(Variable variable) {
        variables.add(variable);
        return variable;
    }

    public List<Variable> getVariables() { return variables; }
}
