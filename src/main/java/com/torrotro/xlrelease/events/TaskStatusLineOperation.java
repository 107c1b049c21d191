package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

/**
 * The status line of a task changed; published once the task is stored.
 */
public record TaskStatusLineOperation(Task task, String statusLine) implements XLReleaseEvent {
}
