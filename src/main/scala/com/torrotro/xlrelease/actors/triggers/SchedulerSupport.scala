/*
 * Schedules release triggers for one template inside an actor and keeps one cancel handle for each
 * trigger-and-execution-id pair in scheduledTriggers. The actor switches between three behaviours:
 * unmuted schedules, runs, stops and forwards executions; muted drops executions; deactivated
 * waits only for a start message. Each schedule gets a fresh execution id that is saved on the
 * trigger. On a successful cancel the handle is removed and the saved id is cleared, but only if
 * it still matches that schedule.
 */
package com.torrotro.xlrelease.actors.triggers

import java.util.UUID

import akka.actor.{Actor, ActorLogging, ActorRef}
import akka.event.LoggingReceive
import com.torrotro.xlplatform.hotstandby.NodeState
import com.torrotro.xlrelease.actors.ReleaseExecutionActorMessages.ReleaseTriggerMessages._
import com.torrotro.xlrelease.actors.triggers.TriggerActor._
import com.torrotro.xlrelease.domain.ReleaseTrigger

import scala.util.Success

/**
 * Cancel is whatever handle the mixing actor's schedule returns and its cancel accepts.
 */
private[triggers] trait SchedulerSupport[Cancel] extends ReadTriggerSupport with RepeatOnError {

  this: Actor with ActorLogging =>

  val receiver: ActorRef

  /**
   * One trigger can hold several entries that differ by executionId, because every call to
   * scheduleTrigger makes a new id.
   */
  case class PollerId(triggerId: String, executionId: String)

  override def receive: Receive = unmuted

  def templateId: String

  def unmuted: Receive = LoggingReceive {
    scheduleReleaseTrigger orElse runNowReleaseTrigger orElse stop orElse reportState orElse forwardExecuteTriggerMessage
  }

  /**
   * A ScheduleReleaseTrigger received here only switches back to unmuted; it does not schedule
   * that trigger.
   */
  def muted: Receive = LoggingReceive {
    unmute orElse stop orElse reportNotActiveState orElse ignoreExecuteTriggerMessage
  }

  def deactivated: Receive = LoggingReceive {
    // Asks the receiver to reschedule everything with force = true, then resumes normal handling.
    case StartAllReleaseTriggersOfTemplate =>
      receiver ! ScheduleAllReleaseTriggers(force = true)
      context become unmuted
    case _ =>
      log.debug(s"Ignoring scheduled execution of triggers for template $templateId because this scheduler is deactivated")
  }

  def scheduleReleaseTrigger: Receive = {
    case ScheduleReleaseTrigger(triggerId) =>
      repeatOnError(withTrigger(triggerId, scheduleTrigger))
  }

  def runNowReleaseTrigger: Receive = {
    case RunNowReleaseTrigger(triggerId) =>
      withTrigger(triggerId, runNowTrigger)
  }

  def unmute: Receive = {
    case ScheduleReleaseTrigger(triggerId) =>
      log.debug(s"Trigger $triggerId activated")
      context become unmuted
  }

  def reportState: Receive = {
    case IsActive =>
      // Active means at least one schedule handle is still held.
      sender() ! ActivityState(scheduledTriggers.nonEmpty)
  }

  def reportNotActiveState: Receive = {
    case IsActive =>
      sender() ! ActivityState(false)
  }

  def scheduleTrigger(trigger: ReleaseTrigger): Unit = {
    if (trigger.isEnabled && trigger.getTemplate.canTriggerReleases) {
      val triggerId = trigger.getId
      val periodicity = trigger.getPeriodicity
      val executionId = generateExecutionId(trigger)

      log.info(s"Scheduling ${trigger.getType} $triggerId with $executionId execution id")
      log.debug(s"$triggerId as ${trigger.getPollType} on $periodicity")

      // Adds an entry rather than replacing one, so scheduling an already scheduled trigger keeps
      // both handles.
      scheduledTriggers += PollerId(triggerId, executionId) -> schedule(periodicity, ExecuteTrigger(triggerId, executionId))
    }
  }

  def runNowTrigger(trigger: ReleaseTrigger): Unit = {
    val triggerId = trigger.getId
    // An enabled trigger reuses its saved id, so its running schedule still matches; a disabled
    // one gets a new id, which is also saved.
    val executionId = if (trigger.isEnabled) trigger.getExecutionId else generateExecutionId(trigger)
    log.info(s"Running ${trigger.getType} $triggerId with $executionId execution id")
    // Sent to self, so the current behaviour decides: muted drops it, and unmuted forwards it only
    // when NodeState.isActive.
    self ! ExecuteTrigger(triggerId, executionId)
  }

  def schedule(periodicity: String, message: ExecuteTrigger): Cancel

  def cancel(c: Cancel): Boolean

  def forwardExecuteTriggerMessage: Receive = {
    case executeRelease: ExecuteTrigger =>
      // On an inactive node the message is dropped without a log entry.
      if (NodeState.isActive) receiver forward executeRelease
  }

  def ignoreExecuteTriggerMessage: Receive = {
    case msg: ExecuteTrigger =>
      log.debug(s"Ignoring scheduled execution of trigger ${msg.releaseTriggerId} because this scheduler is muted")
  }

  def generateExecutionId(rt: ReleaseTrigger): String = {
    val executionId = UUID.randomUUID().toString
    rt.setExecutionId(executionId)
    triggerService.update(rt)
    executionId
  }

  def stop: Receive = {
    case StopAllReleaseTriggersOfTemplate =>
      stopAllTriggers()
      sender() ! Success(())
      context become deactivated

    case MuteAllReleaseTriggersOfTemplate =>
      context become muted

    case StopReleaseTrigger(triggerId, executionId) =>
      stopTrigger(byPollerId, PollerId(triggerId, executionId))

    case ForceStopReleaseTrigger(triggerId) =>
      stopTrigger(byTriggerId, triggerId)
  }

  /**
   * findId maps either an exact PollerId or a bare trigger id to the entries it should cancel.
   */
  def stopTrigger[ID](findId: ID => Seq[PollerId], id: ID): Unit = {
    log.debug(s"Trying to stop release trigger $id")

    findId(id).foreach {
      pollerId => {
        // Ids with no handle are skipped. When cancel returns false the entry is kept, so a later
        // stop can try again.
        scheduledTriggers.get(pollerId).map(cancel).foreach {
          case true =>
            log.info(s"Release trigger $pollerId is cancelled")
            scheduledTriggers -= pollerId
            resetExecutionId(pollerId)
          case false =>
            log.error(s"Was not able to cancel trigger $pollerId")
        }
      }
    }
  }

  private def byPollerId(id: PollerId): Seq[PollerId] = Seq(id)

  /**
   * For ForceStopReleaseTrigger("t1"), this picks every schedule of t1 whatever its execution id.
   */
  private def byTriggerId(id: String): Seq[PollerId] = scheduledTriggers.keys.filter(_.triggerId == id).toSeq

  override def postStop(): Unit =
    stopAllTriggers()

  def stopAllTriggers(): Unit = {
    // The key set is taken before the loop and the map is immutable, so removing entries inside
    // stopTrigger does not disturb this iteration.
    scheduledTriggers.keys.foreach(id => stopTrigger(byPollerId, id))
  }

  private def resetExecutionId(pollerId: PollerId): Unit = withTrigger(pollerId.triggerId, { trigger: ReleaseTrigger =>
    // only clear the execution id if it still belongs to the cancelled schedule
    if (trigger.getExecutionId == pollerId.executionId) {
      trigger.resetExecutionId()
      triggerService.update(trigger)
    }
  })

  /**
   * Only this actor's message handling and postStop read or write this map.
   */
  private var scheduledTriggers = Map[PollerId, Cancel]()
}
