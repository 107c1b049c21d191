/*
 * Scans every task of a release and passes those matching a status-based condition to an action,
 * or to the task and release services reached through actorServiceHolder. Each public method goes
 * through forTask, and the mixing class must supply actorServiceHolder.
 */
package com.torrotro.xlrelease.actors

import com.torrotro.xlrelease.domain.{ Task, Release }
import com.torrotro.xlrelease.domain.status.TaskStatus

import scala.collection.JavaConverters._

trait ReleaseActorJobs {

  val actorServiceHolder: ActorServiceHolder

  type TaskAction = Task => Unit

  def forStartableTasks(release: Release)(action: TaskAction): Unit = {
    // Only PENDING tasks that also report canStartNow reach the action.
    forTask(t => t.getStatus == TaskStatus.PENDING && t.canStartNow)(release, action)
  }

  def notifyOverduePlanItems(release: Release): Unit = {
    // The release check runs first, and the task checks run whatever its outcome.
    notifyReleaseOverdueIfNeeded(release)
    notifyTasksAreOverdueIfNeeded(release)
  }

  def notifyDueSoonTasks(release: Release): Unit = {
    forTask(t => t.getStatus.isActive && t.shouldNotifyDueSoon)(release, task =>
      notifyTaskDueSoon(task)
    )
  }

  private def notifyReleaseOverdueIfNeeded(release: Release): Unit = {
    if (release.isPlannedOrActive && release.shouldNotifyOverdue) {
      actorServiceHolder.releaseService.notifyOverdueRelease(release)
    }
  }

  private def notifyTasksAreOverdueIfNeeded(release: Release): Unit = {
    // Unlike the due-soon check, PLANNED tasks count here as well.
    forTask(t => isTaskActiveOrPlanned(t.getStatus) && t.shouldNotifyOverdue)(release, task =>
      notifyOverdueTask(task)
    )
  }

  private def notifyOverdueTask(task: Task): Unit = {
    actorServiceHolder.taskService.notifyOverdueTask(task)
  }

  private def notifyTaskDueSoon(task: Task): Unit = {
    actorServiceHolder.taskService.notifyTaskDueSoon(task)
  }

  private def forTask(predicate: (Task) => Boolean)(release: Release, function: TaskAction): Unit = {
    // An empty release calls nothing.
    release.getAllTasks.asScala filter predicate foreach function
  }

  private def isTaskActiveOrPlanned(status: TaskStatus): Boolean = {
    status.isActive || status == TaskStatus.PLANNED
  }
}
