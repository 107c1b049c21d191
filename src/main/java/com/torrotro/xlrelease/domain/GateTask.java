package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * A task that waits for its conditions to be checked and for the plan items it depends on to be
 * done.
 */
@Metadata(label = "Gate")
public class GateTask extends Task {

    @Property(required = false, asContainment = true)
    private List<GateCondition> conditions = new ArrayList<>();

    @Property(required = false, asContainment = true)
    private List<Dependency> dependencies = new ArrayList<>();

    public List<GateCondition> getConditions() { return conditions; }
    public List<Dependency> getDependencies() { return dependencies; }
}
