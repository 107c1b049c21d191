/*
 * Checks a task's due-soon and overdue notifications against due dates set relative to now. A date
 * 30 minutes ahead is due soon, one minute past is overdue and no longer due soon, 90 minutes
 * ahead is not due soon, and a task without a due date is not overdue.
 */
package com.torrotro.xlrelease.domain;

import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskTimingTest {

    private static Date in(long minutes) {
        // Minutes become milliseconds: in(30) is now plus 1,800,000 ms.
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
}
