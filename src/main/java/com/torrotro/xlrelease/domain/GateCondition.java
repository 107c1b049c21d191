/*
 * A condition of a gate task: a title, a checked flag, and the owning GateTask held as a
 * containment property.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A condition of a gate that someone checks.
 */
@Metadata(label = "Gate condition")
public class GateCondition extends BaseConfigurationItem {

    @Property(required = false)
    private String title;

    /**
     * A primitive, so a new condition starts unchecked, as false.
     */
    @Property(required = false)
    private boolean checked;

    /**
     * No accessor here reads or writes this field. GateTask keeps its conditions in its own
     * containment list.
     */
    @Property(required = false, asContainment = true)
    private GateTask gateTask;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
}
