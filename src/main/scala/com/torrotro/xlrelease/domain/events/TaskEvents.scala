package com.torrotro.xlrelease.domain.events

import com.torrotro.xlrelease.domain.Task

/**
 * A task appeared in a container, new or copied.
 */
trait TaskCreatedOrTypeChangedEvent extends XLReleaseEvent {
  def task: Task
}

case class TaskCreatedEvent(task: Task) extends TaskCreatedOrTypeChangedEvent

case class TaskCopiedEvent(task: Task) extends TaskCreatedOrTypeChangedEvent

case class TaskUpdatedEvent(original: Task, updated: Task) extends XLReleaseEvent

case class TaskDeletedEvent(task: Task) extends XLReleaseEvent

case class TaskMovedEvent(task: Task, originIndex: Integer, targetIndex: Integer, originContainerId: String, targetContainerId: String) extends XLReleaseEvent

case class TaskOverdueEvent(task: Task) extends XLReleaseEvent

case class TaskDueSoonEvent(task: Task) extends XLReleaseEvent

/** A running task was aborted with its release. */
case class TaskAbortedEvent(task: Task) extends XLReleaseEvent
