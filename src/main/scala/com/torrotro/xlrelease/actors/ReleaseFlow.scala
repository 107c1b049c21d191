package com.torrotro.xlrelease.actors

import java.util.Date

import com.google.common.base.Preconditions.checkArgument
import com.torrotro.xlrelease.domain._
import com.torrotro.xlrelease.domain.status.{PhaseStatus, ReleaseStatus, TaskStatus}

import scala.jdk.CollectionConverters._

/**
 * How a release runs, worked on the release in memory (the release actor stores it). A started
 * release runs its phases one after the other; a phase and a sequential group run their tasks one
 * after the other, a parallel group all at once, except a task that a link makes wait for another.
 * A task that the flow reaches is pending until it may start, then in progress; a group's tasks
 * then run, and the group is done with them. A failed task holds up what comes after it; its
 * phase and the release fail with it, FAILING while other tasks still run.
 */
object ReleaseFlow {

  private val running = Set(ReleaseStatus.IN_PROGRESS, ReleaseStatus.FAILING, ReleaseStatus.FAILED)

  def start(release: Release, now: Date): Unit = {
    checkArgument(release.isPlanned, "Can't start release '%s' because it is %s.", release.getTitle, release.getStatus)
    release.setStatus(ReleaseStatus.IN_PROGRESS)
    release.setStartDate(now)
  }

  /**
   * Carries a running release on as far as it goes now, and returns the tasks (not groups) that
   * started on the way.
   */
  def proceed(release: Release, now: Date): Seq[Task] = {
    if (!running(release.getStatus)) return Nil
    Option(release.getCurrentPhase).orElse(release.getPhases.asScala.find(_.isPlanned)) match {
      case None =>
        release.setStatus(ReleaseStatus.COMPLETED)
        release.setEndDate(now)
        Nil
      case Some(phase) =>
        if (phase.isPlanned) {
          phase.setStatus(PhaseStatus.IN_PROGRESS)
          phase.setStartDate(now)
        }
        val started = advance(phase, now)
        if (allDone(phase)) {
          phase.setStatus(PhaseStatus.COMPLETED)
          phase.setEndDate(now)
          started ++ proceed(release, now)
        } else {
          val state = runningState(phase.getAllTasks.asScala)
          phase.setStatus(PhaseStatus.valueOf(state))
          release.setStatus(ReleaseStatus.valueOf(state))
          started
        }
    }
  }

  /** Starts a pending task; a group's tasks start as the flow goes on. */
  def startTask(task: Task, now: Date): Unit = {
    task.setStatus(TaskStatus.IN_PROGRESS)
    task.setStartDate(now)
  }

  /** Ends a running task as completed or skipped, or a planned or pending one as done in advance. */
  def markAsDone(task: Task, status: TaskStatus, now: Date): Unit = {
    if (status == TaskStatus.COMPLETED || status == TaskStatus.SKIPPED) {
      checkArgument(task.isActive, "Can't mark task '%s' as %s because it is %s.", task.getTitle, status, task.getStatus)
    } else {
      checkArgument(status == TaskStatus.COMPLETED_IN_ADVANCE || status == TaskStatus.SKIPPED_IN_ADVANCE, "A task is not done as %s.", status)
      checkArgument(task.isPlanned || task.isPending, "Can't mark task '%s' as %s because it is %s.", task.getTitle, status, task.getStatus)
    }
    task.setStatus(status)
    task.setEndDate(now)
  }

  def fail(task: Task): Unit = {
    checkArgument(task.isActive, "Can't fail task '%s' because it is %s.", task.getTitle, task.getStatus)
    task.setStatus(TaskStatus.FAILED)
    task.setFailuresCount(task.getFailuresCount + 1)
  }

  /**
   * Aborts a planned or running release: it, its phases and its tasks that are not done end as
   * aborted. Returns the tasks (not groups) that were running.
   */
  def abort(release: Release, now: Date): Seq[Task] = {
    checkArgument(release.isPlannedOrActive, "Can't abort release '%s' because it is %s.", release.getTitle, release.getStatus)
    val tasks = release.getAllTasks.asScala.toSeq
    val running = tasks.filter(task => task.isActive && !task.isInstanceOf[TaskGroup])
    tasks.filterNot(isDone).foreach { task =>
      if (task.isActive) task.setEndDate(now)
      task.setStatus(TaskStatus.ABORTED)
    }
    release.getPhases.asScala.filter(_.isUpdatable).foreach { phase =>
      if (phase.isActive) phase.setEndDate(now)
      phase.setStatus(PhaseStatus.ABORTED)
    }
    release.setStatus(ReleaseStatus.ABORTED)
    release.setEndDate(now)
    running
  }

  /** The tasks that a person carries out; a gate waits for a person to find its conditions met. */
  def waitsForAPerson(task: Task): Boolean =
    task.getClass == classOf[Task] || task.isInstanceOf[UserInputTask] || task.isInstanceOf[GateTask]

  private def isDone(task: Task): Boolean = task.isDone || task.isDoneInAdvance

  private def allDone(container: TaskContainer): Boolean = container.getTasks.asScala.forall(isDone)

  private def advance(container: TaskContainer, now: Date): Seq[Task] = container match {
    case group: ParallelGroup =>
      group.getTasks.asScala.toSeq.filterNot(isDone).filter(task => linkSourcesDone(group, task)).flatMap(advance(_, now))
    case _ =>
      container.getTasks.asScala.find(!isDone(_)) match {
        case Some(task) =>
          val started = advance(task, now)
          if (isDone(task)) started ++ advance(container, now) else started
        case None => Nil
      }
  }

  private def linkSourcesDone(group: ParallelGroup, task: Task): Boolean =
    group.getLinks.asScala.filter(_.getTarget.getId == task.getId).forall { link =>
      group.getTasks.asScala.find(_.getId == link.getSource.getId).forall(isDone)
    }

  private def advance(task: Task, now: Date): Seq[Task] = {
    if (task.isPlanned) task.setStatus(TaskStatus.PENDING)
    val starting = task.isPending && task.canStartNow
    if (starting) startTask(task, now)
    task match {
      case group: TaskGroup if group.isActive =>
        val started = advance(group: TaskContainer, now)
        if (allDone(group)) {
          group.setStatus(TaskStatus.COMPLETED)
          group.setEndDate(now)
        } else {
          group.setStatus(TaskStatus.valueOf(runningState(group.getAllTasks.asScala)))
        }
        started
      case _: TaskGroup => Nil
      case _ => if (starting) Seq(task) else Nil
    }
  }

  /** FAILED when a task failed and none other still runs, FAILING while one does, else IN_PROGRESS. */
  private def runningState(tasks: Iterable[Task]): String = {
    val leaves = tasks.filterNot(_.isInstanceOf[TaskGroup])
    if (!leaves.exists(_.getStatus == TaskStatus.FAILED)) "IN_PROGRESS"
    else if (leaves.exists(task => task.isActive && task.getStatus != TaskStatus.FAILED)) "FAILING"
    else "FAILED"
  }
}
