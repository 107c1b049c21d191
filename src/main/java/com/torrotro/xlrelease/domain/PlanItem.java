package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.status.FlagStatus;

import java.util.Date;
import java.util.List;

/**
 * What a release, a phase and a task have in common: a title, planned dates (a scheduled start, a
 * due date or a planned duration in seconds), the actual start and end, and a flag.
 */
public abstract class PlanItem extends BaseConfigurationItem {

    @Property(required = false)
    protected String title;

    @Property(required = false)
    protected String description;

    @Property(required = false)
    protected String owner;

    @Property(required = false)
    protected Date scheduledStartDate;

    @Property(required = false)
    protected Date dueDate;

    @Property(required = false)
    protected Integer plannedDuration;

    @Property(required = false)
    protected Date startDate;

    @Property(required = false)
    protected Date endDate;

    @Property(required = false)
    protected FlagStatus flagStatus;

    @Property(required = false)
    protected String flagComment;

    @Property(required = false)
    protected boolean overdueNotified;

    public abstract boolean isUpdatable();

    /** The plan items directly under this one. */
    public abstract List<? extends PlanItem> getChildren();

    /** The last segment of the id. */
    public String getName() {
        return id == null ? null : id.substring(id.lastIndexOf('/') + 1);
    }

    /** Moves the planned dates of this item and of everything under it by the given seconds. */
    public void shiftDates(int offsetSeconds) {
        scheduledStartDate = shift(scheduledStartDate, offsetSeconds);
        dueDate = shift(dueDate, offsetSeconds);
        getChildren().forEach(child -> child.shiftDates(offsetSeconds));
    }

    private static Date shift(Date date, int offsetSeconds) {
        return date == null ? null : new Date(date.getTime() + offsetSeconds * 1000L);
    }

    /** Fails unless the due date, when both are set, comes after the scheduled start date. */
    public void checkDatesValidity() {
        if (scheduledStartDate != null && dueDate != null && !dueDate.after(scheduledStartDate)) {
            throw new IllegalArgumentException("The due date of '" + title + "' must be after its scheduled start date");
        }
    }

    public void updateDates(Date scheduledStartDate, Date dueDate, Integer plannedDuration) {
        this.scheduledStartDate = scheduledStartDate;
        this.dueDate = dueDate;
        this.plannedDuration = plannedDuration;
    }

    /** Its due date has passed. */
    public boolean isOverdue() {
        return dueDate != null && dueDate.before(new Date());
    }

    /** Overdue and not notified of it yet: an item is notified once. */
    public boolean shouldNotifyOverdue() {
        return !overdueNotified && isOverdue();
    }

    public boolean hasStartDate() {
        return startDate != null;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public Date getScheduledStartDate() { return scheduledStartDate; }
    public void setScheduledStartDate(Date scheduledStartDate) { this.scheduledStartDate = scheduledStartDate; }
    public Date getDueDate() { return dueDate; }
    public void setDueDate(Date dueDate) { this.dueDate = dueDate; }
    public Integer getPlannedDuration() { return plannedDuration; }
    public void setPlannedDuration(Integer plannedDuration) { this.plannedDuration = plannedDuration; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public FlagStatus getFlagStatus() { return flagStatus; }
    public void setFlagStatus(FlagStatus flagStatus) { this.flagStatus = flagStatus; }
    public String getFlagComment() { return flagComment; }
    public void setFlagComment(String flagComment) { this.flagComment = flagComment; }
    public void setOverdueNotified(boolean overdueNotified) { this.overdueNotified = overdueNotified; }
}
