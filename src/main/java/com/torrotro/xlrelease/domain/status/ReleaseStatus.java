package com.torrotro.xlrelease.domain.status;

public enum ReleaseStatus {
    TEMPLATE, PLANNED, IN_PROGRESS, PAUSED, FAILING, FAILED, COMPLETED, ABORTED;

    /** The statuses of a release that has started and not ended. */
    public static final ReleaseStatus[] ACTIVE_STATUSES = {IN_PROGRESS, PAUSED, FAILING, FAILED};

    /** The status as reports store it. */
    public String value() {
        return name();
    }
}
