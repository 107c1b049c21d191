package com.torrotro.xlrelease.domain.variables.reference;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.Collection;

/**
 * One place where a variable is used.
 */
public interface UsagePoint {

    /** Puts the replacement (another variable or a value) in place of the variable; returns the items changed. */
    Collection<ConfigurationItem> replaceVariable(Variable variable, VariableOrValue replacement);
}
