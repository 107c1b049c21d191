/*
 * A named period with start and end dates, with a test for whether it overlaps a given range.
 */
package com.torrotro.xlrelease.domain.blackout;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;

/**
 * A period in which no automated task may run.
 */
@Metadata(label = "Blackout period")
public class Blackout extends BaseConfigurationItem {

    @Property
    private String label;

    @Property
    private Date startDate;

    @Property
    private Date endDate;

    /** Whether the period overlaps [from, to]. */
    public boolean overlaps(Date from, Date to) {
        // Both ends count as overlapping. For example, a blackout from 10:00 to 12:00 and a range
        // from 12:00 to 13:00 overlap: 10:00 is not after 13:00, and 12:00 is not before 12:00.
        // Both dates and both arguments must be set, or Date throws NullPointerException.
        return !startDate.after(to) && !endDate.before(from);
    }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
}
