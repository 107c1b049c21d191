package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * A task that creates a release from a template, with values for the template's variables.
 */
@Metadata(label = "Create release task")
public class CreateReleaseTask extends Task {

    @Property(required = false, asContainment = true)
    private List<Variable> templateVariables = new ArrayList<>();

    public List<Variable> getTemplateVariables() { return templateVariables; }
}
