package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.xlrelease.domain.status.TaskStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.torrotro.xlrelease.domain.status.TaskStatus.*;

/**
 * A step of a phase; this type is the manual task that a person carries out, the other kinds of
 * task extend it.
 */
@Metadata(label = "Manual task")
public class Task extends PlanItem {

    /** How long before its due date a task is due soon. */
    public static final long DUE_SOON_MILLIS = 60 * 60 * 1000L;

    @Property(required = false)
    protected TaskStatus status;

    @Property(required = false)
    private String team;

    @Property(required = false)
    private boolean dueSoonNotified;

    @Property(required = false)
    private boolean waitForScheduledStartDate;

    @Property(required = false)
    private String executionId;

    @Property(required = false)
    private int failuresCount;

    @Property(required = false)
    private Date lastModifiedDate;

    @Property(required = false)
    private String lastModifiedBy;

    @Property(required = false, asContainment = true)
    private TaskContainer container;

    @Property(required = false, asContainment = true)
    private List<Comment> comments = new ArrayList<>();

    public Release getRelease() {
        return container == null ? null : container.getRelease();
    }

    /** The type that declares the task's properties. */
    public Type getTaskType() {
        return getType();
    }

    public boolean isPlanned() {
        return status == PLANNED;
    }

    public boolean isPending() {
        return status == PENDING;
    }

    public boolean isInProgress() {
        return status == IN_PROGRESS;
    }

    public boolean isActive() {
        return status != null && status.isActive();
    }

    public boolean isDone() {
        return status != null && status.isOneOf(COMPLETED, SKIPPED, ABORTED);
    }

    public boolean isDoneInAdvance() {
        return status != null && status.isOneOf(COMPLETED_IN_ADVANCE, SKIPPED_IN_ADVANCE);
    }

    public boolean isAborted() {
        return status == ABORTED;
    }

    /** Unless it waits for its scheduled start date, a task may start as soon as the flow reaches it. */
    public boolean canStartNow() {
        return !waitForScheduledStartDate || scheduledStartDate == null || !scheduledStartDate.after(new Date());
    }

    /** Due within the next hour and not overdue yet; a task is notified of that once. */
    public boolean shouldNotifyDueSoon() {
        return !dueSoonNotified && dueDate != null && !isOverdue() && dueDate.getTime() - System.currentTimeMillis() <= DUE_SOON_MILLIS;
    }

    public boolean hasBeenStarted() {
        return status != null && !isPlanned();
    }

    /** A task can change until it is done, in advance or not. */
    @Override
    public boolean isUpdatable() {
        return !isDone() && !isDoneInAdvance();
    }

    public boolean isMovable() {
        return isPlanned() || isDoneInAdvance();
    }

    /** Puts the task back to planned, without actual dates. */
    public void resetToPlanned() {
        status = PLANNED;
        startDate = null;
        endDate = null;
    }

    @Override
    public List<? extends PlanItem> getChildren() {
        return Collections.emptyList();
    }

    public TaskStatus getStatus() { return status; }
    public void setStatus(TaskStatus status) { this.status = status; }
    public String getTeam() { return team; }
    public void setTeam(String team) { this.team = team; }
    public void setDueSoonNotified(boolean dueSoonNotified) { this.dueSoonNotified = dueSoonNotified; }
    public boolean isWaitForScheduledStartDate() { return waitForScheduledStartDate; }
    public void setWaitForScheduledStartDate(boolean waitForScheduledStartDate) { this.waitForScheduledStartDate = waitForScheduledStartDate; }
    /** The run of the task by its executor, which its results must name. */
    public String getExecutionId() { return executionId; }
    public void setExecutionId(String executionId) { this.executionId = executionId; }
    /** How often the task failed; the runs of a plugin task log under this number. */
    public int getFailuresCount() { return failuresCount; }
    public void setFailuresCount(int failuresCount) { this.failuresCount = failuresCount; }
    /** When and by whom the task was last edited. */
    public void setLastModifiedDate(Date lastModifiedDate) { this.lastModifiedDate = lastModifiedDate; }
    public void setLastModifiedBy(String lastModifiedBy) { this.lastModifiedBy = lastModifiedBy; }
    public TaskContainer getContainer() { return container; }
    public void setContainer(TaskContainer container) { this.container = container; }
    public List<Comment> getComments() { return comments; }
}
