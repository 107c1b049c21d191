package com.torrotro.xlrelease.actors

import com.torrotro.xlrelease.domain.{Changes, Task}
import com.torrotro.xlrelease.domain.status.TaskStatus
import com.torrotro.xlrelease.user.User

/**
 * The messages of the release actors: those that the release services and the schedulers send
 * them, and those that the trigger schedulers send.
 */
object ReleaseExecutionActorMessages {

  /** What a release actor is asked to do with its release. */
  object ReleaseMessages {
    /** Starts the planned release and answers with it, or with the failure of the start's checks. */
    case class StartRelease(user: User)

    case class StartReleaseAsync(user: User)

    /** Aborts the planned or running release and answers with it, or with the failure of the check. */
    case class AbortRelease(user: User)

    /**
     * A task is done in the given status (a run of it ended, or a person finished it), or failed
     * with the message; the results are saved on the task first. When an execution id is given,
     * the task must still run as that execution, else the message is left. The events of the
     * changes that saving the results gives are published once the release is stored.
     */
    case class MarkTaskAsDone(taskId: String, executionId: Option[String], status: TaskStatus, comment: String, user: User, saveResults: Task => Changes)

    case class FailTask(taskId: String, executionId: Option[String], message: String, user: User, saveResults: Task => Changes)

    /** Saves a run's results on the task, which goes on running. */
    case class SaveTaskResults(taskId: String, executionId: Option[String], saveResults: Task => Changes)
  }

  /** The scheduler's ticks. */
  object ExecutionServiceMessages {
    case class NotifyOverduePlanItems()

    case class NotifyDueSoonTasks()

    case class StartAllPendingTasks()
  }

  object ReleaseTriggerMessages {
    case class ExecuteTrigger(releaseTriggerId: String, executionId: String)
  }
}
