package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * A task that asks a person for the values of some of the release's variables.
 */
@Metadata(label = "User input task")
public class UserInputTask extends Task {

    @Property(required = false)
    private List<Variable> variables = new ArrayList<>();

    public List<Variable> getVariables() { return variables; }
}
