/*
 * Schedules trigger messages on cron expressions through the actor system's Quartz extension.
 * schedule registers a Quartz schedule named from the trigger and execution ids, sends the message
 * to this actor when it fires, and returns that name for cancel. Cron strings first pass through
 * asQuartzCron, which adjusts the day fields of six-field expressions.
 */
package com.torrotro.xlrelease.actors.triggers

import akka.actor.{Actor, ActorLogging, ActorRef, Props}
import com.typesafe.akka.extension.quartz.QuartzSchedulerExtension
import com.torrotro.xlrelease.actors.ReleaseExecutionActorMessages.ReleaseTriggerMessages.ExecuteTrigger
import com.torrotro.xlrelease.triggers.ReleaseTriggerService

private[triggers] class CronScheduler(val templateId: String,
                                      val triggerService: ReleaseTriggerService,
                                      val receiver: ActorRef)
  extends Actor with ActorLogging with SchedulerSupport[String]  {

  import CronScheduler._

  val scheduler: QuartzSchedulerExtension = QuartzSchedulerExtension(context.system)

  override def schedule(periodicity: String, message: ExecuteTrigger): String = {
    // This name is the Quartz schedule key and the handle later given to cancel; createSchedule
    // must come before schedule under the same name.
    val name = s"${message.releaseTriggerId}--${message.executionId}"

    scheduler.createSchedule(name = name, cronExpression = periodicity.asQuartzCron)
    scheduler.schedule(name = name, receiver = self, msg = message)

    name
  }

  override def cancel(name: String): Boolean = {
    scheduler.cancelJob(name)
  }
}

object CronScheduler {
  def props(templateId: String, triggerService: ReleaseTriggerService, receiver: ActorRef): Props =
    Props(new CronScheduler(templateId, triggerService, receiver))

  val name = "cron-scheduler"

  implicit final class QuartzCron(val cron: String) extends AnyVal {
    def asQuartzCron: String = {
      // Quartz cron's have 6 positions plus optional 7th for year
      val parts = cron.split(" ").filterNot(_.trim == "").toList

      parts match {
        case s :: min :: h :: d :: m :: wd :: Nil => {
          // when you use asterisk in one of the day fields, then another should have question mark
          // in order to avoid conflicts

          val (newDay, newWeekDay) = if (d == "?" || wd == "?") {
            (d, wd)
          } else {
            // With no "?" in either day field, a wildcard gives way: "0 0 12 * * *" becomes "0 0
            // 12 * * ?", and "0 0 12 * * MON" becomes "0 0 12 ? * MON".
            if (wd == "*")
              (d, "?")
            else if (d == "*")
              ("?", wd)
            else
              (d, wd)
          }

          s"$s $min $h $newDay $m $newWeekDay"
        }
        // Other field counts, including seven fields, are returned unchanged.
        case _ => cron
      }
    }
  }
}
