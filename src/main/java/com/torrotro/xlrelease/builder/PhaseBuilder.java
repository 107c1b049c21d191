/*
 * Fills one new Phase through its setters. newPhase starts the builder, each with method sets one
 * field and returns the same builder, and build returns the held Phase. Because build hands out
 * that single instance, calling a with method after build changes the phase already returned.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.PhaseStatus;

import java.util.Date;

/**
 * Builds a phase that is not stored yet.
 */
public final class PhaseBuilder {

    /**
     * Each with method writes straight into this instance. A field whose with method is never
     * called keeps the Phase default, so status and release stay null.
     */
    private final Phase phase = new Phase();

    private PhaseBuilder() {
    }

    public static PhaseBuilder newPhase() {
        return new PhaseBuilder();
    }

    public PhaseBuilder withId(String id) {
        phase.setId(id);
        return this;
    }

    public PhaseBuilder withTitle(String title) {
        phase.setTitle(title);
        return this;
    }

    public PhaseBuilder withStatus(PhaseStatus status) {
        phase.setStatus(status);
        return this;
    }

    public PhaseBuilder withColor(String color) {
        phase.setColor(color);
        return this;
    }

    public PhaseBuilder withDescription(String description) {
        phase.setDescription(description);
        return this;
    }

    public PhaseBuilder withDueDate(Date dueDate) {
        phase.setDueDate(dueDate);
        return this;
    }

    public PhaseBuilder withPlannedDuration(Integer plannedDuration) {
        phase.setPlannedDuration(plannedDuration);
        return this;
    }

    public PhaseBuilder withScheduledStartDate(Date scheduledStartDate) {
        phase.setScheduledStartDate(scheduledStartDate);
        return this;
    }

    /**
     * Sets only the phase's reference to the release. It does not add the phase to anything the
     * release holds.
     */
    public PhaseBuilder withRelease(Release release) {
        phase.setRelease(release);
        return this;
    }

    public Phase build() {
        return phase;
    }
}
