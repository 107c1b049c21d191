package com.torrotro.xlrelease.domain.status;

public enum PhaseStatus {
    PLANNED, IN_PROGRESS, FAILING, FAILED, COMPLETED, SKIPPED, ABORTED;

    /** The status as reports store it. */
    public String value() {
        return name();
    }
}
