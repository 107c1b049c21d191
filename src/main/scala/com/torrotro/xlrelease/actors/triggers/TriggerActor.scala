/*
 * Supervises the release triggers of one template. It creates a cron scheduler and a repeat
 * scheduler as children and sends each trigger command to the scheduler that matches the trigger's
 * poll type. On start it sends itself a forced schedule-all, so every trigger of the template
 * loaded from the release service is scheduled. Commands without a per-trigger route are forwarded
 * to both schedulers. An activity query goes to both, and the actor stashes other messages until
 * both have replied, then reports the combined result to its parent.
 */
package com.torrotro.xlrelease.actors.triggers

import akka.actor.{Actor, ActorLogging, ActorRef, Props, Stash}
import com.torrotro.xlrelease.actors.Escalate
import com.torrotro.xlrelease.actors.triggers.TriggerActor._
import com.torrotro.xlrelease.domain.{PollType, Release, ReleaseTrigger}
import com.torrotro.xlrelease.service.ReleaseService
import com.torrotro.xlrelease.triggers.ReleaseTriggerService

import scala.collection.JavaConverters._

object TriggerActor {

  /**
   * Commands that no earlier case in receive matches are sent to both schedulers.
   */
  sealed trait ReleaseTriggerScheduleCommand
  case class ScheduleAllReleaseTriggers(force: Boolean = true) extends ReleaseTriggerScheduleCommand
  case class ScheduleReleaseTrigger(triggerId: String) extends ReleaseTriggerScheduleCommand
  case class RunNowReleaseTrigger(triggerId: String) extends ReleaseTriggerScheduleCommand
  case object MuteAllReleaseTriggersOfTemplate extends ReleaseTriggerScheduleCommand
  case object StopAllReleaseTriggersOfTemplate extends ReleaseTriggerScheduleCommand
  case object StartAllReleaseTriggersOfTemplate extends ReleaseTriggerScheduleCommand
  case class ForceStopReleaseTrigger(triggerId: String) extends ReleaseTriggerScheduleCommand
  case class StopReleaseTrigger(triggerId: String, executionId: String) extends ReleaseTriggerScheduleCommand

  def props(templateId: String, triggerService: ReleaseTriggerService, releaseService: ReleaseService, receiver: ActorRef) = {
    Props(new TriggerActor(templateId, triggerService, releaseService, receiver))
  }

  case object IsActive
  case class ActivityState(active: Boolean)
}

class TriggerActor(templateId: String,
                   val triggerService: ReleaseTriggerService,
                   releaseService: ReleaseService,
                   receiver: ActorRef
                  ) extends Actor with ActorLogging with ReadTriggerSupport  with Escalate with Stash {

  /**
   * Both children are built with the same template id, trigger service and receiver.
   */
  val cronActor: ActorRef = context.actorOf(CronScheduler.props(templateId, triggerService, receiver), CronScheduler.name)
  val repeatActor: ActorRef = context.actorOf(RepeatScheduler.props(templateId, triggerService, receiver), RepeatScheduler.name)

  val schedulers = Seq(cronActor, repeatActor)

  override def preStart(): Unit = {
    super.preStart()
    // Force defaults to true, so at startup triggers that already have an execution id are
    // scheduled again.
    self ! ScheduleAllReleaseTriggers()
  }

  override def receive: Receive = {
    case ScheduleAllReleaseTriggers(force) => scheduleAllTriggers(force)
    case ScheduleReleaseTrigger(triggerId) => withTrigger(triggerId)(scheduleTrigger)
    case RunNowReleaseTrigger(triggerId) => withTrigger(triggerId)(runNowTrigger)
    // This case must stay after the three specific cases, or it would catch them. forward keeps
    // the original sender as the sender seen by each scheduler.
    case msg: ReleaseTriggerScheduleCommand =>
      schedulers.foreach(_ forward msg)
    case IsActive =>
      schedulers.foreach(_ ! IsActive)
      // The actor starts with no responses and handles messages in collectingStateUpdates until
      // every scheduler answers.
      context become collectingStateUpdates(Seq())
  }

  // Waits for an ActivityState from every scheduler, stashing any other message meanwhile
  def collectingStateUpdates(responses: Seq[Boolean]): Receive = {
    case ActivityState(isActive) =>
      // With two schedulers, the first reply is stored (0 < 1). The second reply completes the set
      // (1 < 1 is false).
      if (responses.length < schedulers.length - 1)
        context become collectingStateUpdates(responses :+ isActive)
      else {
        // The result is true if any scheduler reports active, e.g. false and true gives true.
        val allActive = (responses :+ isActive).reduce(_ || _)
        context.parent ! ActivityState(allActive)
        // Messages stashed during collection are replayed, and normal handling then resumes.
        unstashAll()
        context become receive
      }
    case _ => stash()
  }

  private def scheduleAllTriggers(forceTriggers: Boolean) = {
    val template = loadTemplate()
    template.getReleaseTriggers.asScala
      .filter(trigger => !trigger.hasExecutionId || forceTriggers)
      .foreach(scheduleTrigger)
  }

  private def scheduleTrigger(trigger: ReleaseTrigger) = {
    trigger.getPollType match {
      case PollType.CRON => cronActor ! ScheduleReleaseTrigger(trigger.getId)
      case PollType.REPEAT => repeatActor ! ScheduleReleaseTrigger(trigger.getId)
    }
  }

  private def runNowTrigger(trigger: ReleaseTrigger) = {
    trigger.getPollType match {
      case PollType.CRON => cronActor ! RunNowReleaseTrigger(trigger.getId)
      case PollType.REPEAT => repeatActor ! RunNowReleaseTrigger(trigger.getId)
    }
  }

  private def loadTemplate(): Release =  releaseService.findById(templateId)
}
