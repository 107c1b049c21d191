package com.torrotro.xlrelease.domain.status;

import java.util.Arrays;

public enum TaskStatus {
    PLANNED, PENDING, IN_PROGRESS, QUEUED, WAITING_FOR_INPUT, FAILING, FAILED, FAILURE_HANDLER_IN_PROGRESS, COMPLETED, COMPLETED_IN_ADVANCE, SKIPPED, SKIPPED_IN_ADVANCE, ABORTED;

    /** The statuses of a task that has started and is not done. */
    public boolean isActive() {
        return isOneOf(IN_PROGRESS, QUEUED, WAITING_FOR_INPUT, FAILING, FAILED, FAILURE_HANDLER_IN_PROGRESS);
    }

    public boolean isOneOf(TaskStatus... statuses) {
        return Arrays.asList(statuses).contains(this);
    }

    /** The status as reports store it. */
    public String value() {
        return name();
    }
}
