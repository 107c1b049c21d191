package com.torrotro.xlrelease.configuration;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A day of the calendar with a label and a colour, stored under Configuration/Calendar/&lt;date&gt;.
 */
@Metadata(label = "Special day", root = Metadata.ConfigurationItemRoot.CONFIGURATION)
public class SpecialDay extends BaseConfigurationItem {

    @Property(required = false)
    private String date;

    @Property(required = false)
    private String label;

    @Property(required = false)
    private String color;

    /** A day without a label marks nothing. */
    public boolean isBlank() {
        return label == null || label.isBlank();
    }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
}
