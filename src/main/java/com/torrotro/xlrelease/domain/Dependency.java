package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * What a gate waits for: a release, phase or task (the target), possibly of another release. An
 * archived dependency keeps only the id of its target.
 */
@Metadata(label = "Dependency")
public class Dependency extends BaseConfigurationItem {

    @Property(required = false)
    private PlanItem target;

    @Property(required = false)
    private String archivedTargetId;

    @Property(required = false, asContainment = true)
    private GateTask gateTask;

    /** Replaces the reference to the target by its id, so that the target can go. */
    public void archive() {
        if (target != null) {
            archivedTargetId = target.getId();
            target = null;
        }
    }

    public PlanItem getTarget() { return target; }
    public void setTarget(PlanItem target) { this.target = target; }
    public String getArchivedTargetId() { return archivedTargetId; }
}
