package com.torrotro.xlrelease.domain.variables;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Where a variable takes the values offered for it, stored under the variable's id; the kinds of
 * provider extend it.
 */
@Metadata(label = "Value provider")
public class ValueProviderConfiguration extends BaseConfigurationItem {

    @Property(required = false, asContainment = true)
    private Variable variable;

    public Variable getVariable() { return variable; }
    public void setVariable(Variable variable) { this.variable = variable; }
}
