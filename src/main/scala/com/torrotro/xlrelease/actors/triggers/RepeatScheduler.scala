/*
 * Actor that sends a trigger execution message to itself on a fixed interval in seconds, handing
 * scheduling and cancellation to SchedulerSupport through Akka's scheduler.
 */
package com.torrotro.xlrelease.actors.triggers

import akka.actor._
import com.torrotro.xlrelease.actors.ReleaseExecutionActorMessages._
import com.torrotro.xlrelease.triggers.ReleaseTriggerService

import scala.concurrent.duration._
import scala.concurrent.ExecutionContextExecutor

object RepeatScheduler {
  def props(templateId: String, triggerService: ReleaseTriggerService, receiver: ActorRef): Props = Props(new RepeatScheduler(templateId, triggerService, receiver))
  val name: String = "periodic-scheduler"
}

private[triggers] class RepeatScheduler(override val templateId: String, override val triggerService: ReleaseTriggerService, override val receiver: ActorRef) extends Actor
  with ActorLogging
  with SchedulerSupport[Cancellable] {

  /**
   * Implicit executor needed by the Akka scheduler call below.
   */
  implicit val execContext: ExecutionContextExecutor = context.system.dispatcher

  override def schedule(periodicity: String, message: ReleaseTriggerMessages.ExecuteTrigger): Cancellable = {
    // Fires at once, then every periodicity seconds, e.g. "30" gives 0s, 30s, 60s; a non-numeric
    // string throws NumberFormatException.
    context.system.scheduler.schedule(0.seconds, periodicity.toInt.seconds, self, message)
  }

  override def cancel(c: Cancellable): Boolean = c.cancel()

}
