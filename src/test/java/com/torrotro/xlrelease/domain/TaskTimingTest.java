package com.torrotro.xlrelease.domain;

import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskTimingTest {

    private static Date in(long minutes) {
        return new Date(System.currentTimeMillis() + minutes * 60_000);
    }

    private static Task dueAt(Date due) {
        Task task = new Task();
        task.setDueDate(due);
        return task;
    }

    @Test
    void aTaskDueWithinTheHourIsDueSoonAndOnePastItsDueDateOverdue() {
        Task soon = dueAt(in(30));
        assertTrue(soon.shouldNotifyDueSoon());
        assertFalse(soon.shouldNotifyOverdue());

        Task late = dueAt(in(-1));
        assertTrue(late.shouldNotifyOverdue());
        assertFalse(late.shouldNotifyDueSoon(), "an overdue task is no longer due soon");

        assertFalse(dueAt(in(90)).shouldNotifyDueSoon());
        assertFalse(dueAt(null).shouldNotifyOverdue());
    }

    @Test
    void aNoticeIsDueOnce() {
        Task soon = dueAt(in(30));
        soon.setDueSoonNotified(true);
        assertFalse(soon.shouldNotifyDueSoon());
        Task late = dueAt(in(-1));
        late.setOverdueNotified(true);
        assertFalse(late.shouldNotifyOverdue());
    }

    @Test
    void onlyATaskThatWaitsForItsScheduledStartWaitsForIt() {
        Task task = new Task();
        task.setScheduledStartDate(in(10));
        assertTrue(task.canStartNow());
        task.setWaitForScheduledStartDate(true);
        assertFalse(task.canStartNow());
        task.setScheduledStartDate(in(-1));
        assertTrue(task.canStartNow());
    }

    @Test
    void aPlannedReleaseStartsByItselfOnlyWithAutoStartOnceItsStartHasCome() {
        Release release = new Release();
        release.setStatus(com.torrotro.xlrelease.domain.status.ReleaseStatus.PLANNED);
        release.setScheduledStartDate(in(-1));
        assertFalse(release.canAutomaticallyStartReleaseNow());
        release.setAutoStart(true);
        assertTrue(release.canAutomaticallyStartReleaseNow());
        release.setScheduledStartDate(in(1));
        assertFalse(release.canAutomaticallyStartReleaseNow());
        release.setScheduledStartDate(in(-1));
        release.setStatus(com.torrotro.xlrelease.domain.status.ReleaseStatus.IN_PROGRESS);
        assertFalse(release.canAutomaticallyStartReleaseNow());
    }
}
