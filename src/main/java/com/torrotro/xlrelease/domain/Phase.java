/*
 * A phase plan item with a status, a colour, a reference to its release and the list of tasks it
 * owns. The status checks group PhaseStatus values: planned, active (in progress, failing or
 * failed), aborted, and updatable for anything that is not completed, skipped or aborted.
 * resetToPlanned clears the actual start and end dates inherited from PlanItem and calls
 * resetToPlanned on every task.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.status.PhaseStatus;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A stage of a release: its tasks run one after the other.
 */
@Metadata(label = "Phase")
public class Phase extends PlanItem implements TaskContainer {

    @Property(required = false)
    private PhaseStatus status;

    @Property(required = false)
    private String color;

    @Property(required = false, asContainment = true)
    private Release release;

    @Property(required = false, asContainment = true)
    private List<Task> tasks = new ArrayList<>();

    public boolean isPlanned() {
        return status == PhaseStatus.PLANNED;
    }

    public boolean isActive() {
        // With a null status, EnumSet.contains returns false. isPlanned, isActive and isAborted
        // are then all false, and isUpdatable is true.
        return EnumSet.of(PhaseStatus.IN_PROGRESS, PhaseStatus.FAILING, PhaseStatus.FAILED).contains(status);
    }

    public boolean isAborted() {
        return status == PhaseStatus.ABORTED;
    }

    /** A finished phase (completed, skipped or aborted) cannot change. */
    @Override
    public boolean isUpdatable() {
        return !EnumSet.of(PhaseStatus.COMPLETED, PhaseStatus.SKIPPED, PhaseStatus.ABORTED).contains(status);
    }

    /** Puts the phase and its tasks back to planned, without actual dates. */
    public void resetToPlanned() {
        status = PhaseStatus.PLANNED;
        startDate = null;
        endDate = null;
        tasks.forEach(Task::resetToPlanned);
    }

    @Override
    public List<Task> getChildren() {
        // Returns the stored list itself, the same one getTasks returns. PlanItem.shiftDates
        // therefore moves every task, and changes made through either accessor show in both.
        return tasks;
    }

    @Override
    public List<Task> getTasks() { return tasks; }
    @Override
    public Release getRelease() { return release; }
    public void setRelease(Release release) { this.release = release; }
    public PhaseStatus getStatus() { return status; }
    public void setStatus(PhaseStatus status) { this.status = status; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
}
