/*
 * Drives the periodic work for one release from inside an actor. On start it sends itself a
 * message that arms repeating timers, then moves from a stashing state to one that forwards
 * overdue, due-soon and pending-task ticks to the parent while this node is active. A planned
 * release also gets a poller that asks the parent to start it once it can start automatically.
 * StopSchedulerPolling cancels every timer and returns to the stashing state, and
 * ScheduledReleasePolling arms the timers again.
 */
package com.torrotro.xlrelease.actors

import akka.actor.{Actor, ActorLogging, ActorRef, Cancellable, Props, Stash}
import com.torrotro.xlplatform.hotstandby.NodeState
import com.torrotro.xlrelease.actors.ReleaseExecutionActorMessages.ReleaseMessages._
import com.torrotro.xlrelease.actors.ReleaseExecutionActorMessages.ExecutionServiceMessages._
import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.repository.query.ResolveOptionsBuilder
import com.torrotro.xlrelease.service.ReleaseService
import com.torrotro.xlrelease.user.User

import scala.collection.mutable.ListBuffer
import scala.util.Try

class SchedulerActor(parent: ActorRef, xlrConfig: XlrConfig, releaseService: ReleaseService, releaseId: String) extends Actor with ActorLogging with Stash with Unstash {

  import SchedulerActor._

  val tokens = new ListBuffer[Cancellable]()
  var pendingReleaseScheduler: Option[Cancellable] = None
  private val durations = xlrConfig.durations

  /**
   * Joins the periodic timers with the optional release-start poller so that cancelAll reaches
   * both.
   */
  private def allTokens: List[Cancellable] = tokens.toList ++ pendingReleaseScheduler

  override def preStart(): Unit = {
    super.preStart()
    // Scheduling runs through a message rather than directly here, so the timers are armed by the
    // message handler and other messages are stashed until then.
    self ! SchedulePeriodicalTasks
  }

  override def postStop(): Unit = {
    cancelAll()
    super.postStop()
  }

  override def receive: Receive = acceptSchedule

  def acceptSchedule: Receive = {
    case SchedulePeriodicalTasks | ScheduledReleasePolling =>
      scheduleTasks()
      unstashAndBecome(scheduled)
    // Ticks still queued from cancelled timers are dropped rather than stashed, so they don't
    // replay after scheduling resumes.
    case _: NotifyOverduePlanItems => //ignore
    case _: StartAllPendingTasks =>   //ignore
    case _: NotifyDueSoonTasks =>     //ignore
    // Everything else waits in the stash until SchedulePeriodicalTasks (or ScheduledReleasePolling,
    // which resumes stopped polling) switches to scheduled, which unstashes it.
    case _ => stash()
  }

  private def scheduleTasks(): Unit = {
    import context.dispatcher

    log.debug(s"Scheduling periodical tasks on $self")
    tokens += context.system.scheduler.schedule(durations.notifyOverduePlanItemsInterval, durations.notifyOverduePlanItemsInterval, self, NotifyOverduePlanItems())
    tokens += context.system.scheduler.schedule(durations.notifyDueSoonTasksInterval, durations.notifyDueSoonTasksInterval, self, NotifyDueSoonTasks())
    tokens += context.system.scheduler.schedule(durations.startPendingTasksInterval, durations.startPendingTasksInterval, self, StartAllPendingTasks())
    // A failed load, or a release that isn't planned, arms no start poller.
    loadRelease().filter(_.isPlanned).foreach { _ =>
      pendingReleaseScheduler = Some(context.system.scheduler.schedule(durations.startPendingReleaseInterval, durations.startPendingReleaseInterval, self, TryStartPendingRelease))
    }
  }

  // Scheduled
  def scheduled: Receive = {
    case StopSchedulerPolling =>
      cancelAll()
      unstashAndBecome(acceptSchedule)
    // On a node that isn't active, the tick is dropped rather than stashed, and forward keeps the
    // original sender.
    case msg @ (_: NotifyOverduePlanItems | _: StartAllPendingTasks | _: NotifyDueSoonTasks) => if (NodeState.isActive) parent forward msg
    case TryStartPendingRelease => if (NodeState.isActive) tryStartPendingRelease()
    case _ => stash()
  }

  private def tryStartPendingRelease(): Unit = {
    loadRelease().foreach { release =>
      if (release.hasBeenStarted)
        // Only the start poller stops here; the periodic timers keep running.
        stopPendingReleasePolling()
      else if (release.canAutomaticallyStartReleaseNow)
        parent ! StartReleaseAsync(User.SYSTEM)
    }
  }

  private def stopPendingReleasePolling(): Unit = {
    pendingReleaseScheduler.foreach(_.cancel())
    pendingReleaseScheduler = None
  }

  private def cancelAll(): Unit = {
    log.debug(s"Cancelling ${allTokens.size} cancellables")
    allTokens foreach(_.cancel())
    // Clearing after cancelling means a later scheduleTasks starts from an empty list instead of
    // keeping dead tokens.
    tokens.clear()
    pendingReleaseScheduler = None
  }

  private def loadRelease() = {
    // Any exception from the lookup becomes a Failure, which callers treat as no release through
    // foreach and filter.
    Try(releaseService.findById(releaseId, new ResolveOptionsBuilder().build))
  }

}

object SchedulerActor {
  sealed trait ScheduleTask
  private case object SchedulePeriodicalTasks extends ScheduleTask
  case object StopSchedulerPolling extends ScheduleTask
  case object ScheduledReleasePolling extends ScheduleTask
  private case object TryStartPendingRelease extends ScheduleTask

  def props(parent: ActorRef, xlrConfig: XlrConfig, releaseService: ReleaseService, releaseId: String): Props = Props(new SchedulerActor(parent, xlrConfig, releaseService, releaseId))

  val name = "SchedulerActor"
}
