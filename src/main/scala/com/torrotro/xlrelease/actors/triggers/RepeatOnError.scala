package com.torrotro.xlrelease.actors.triggers

import akka.actor.{Actor, ActorLogging}

import scala.concurrent.duration._
import scala.util.control.NonFatal

/**
 * Runs work that must happen in the end: when it fails, it is logged and run again by the actor a
 * while later, until it succeeds (or the actor's behaviour no longer leaves the retry unhandled).
 */
trait RepeatOnError extends Actor {
  this: ActorLogging =>

  import RepeatOnError._

  def repeatOnError(work: => Unit): Unit = try work catch {
    case NonFatal(e) =>
      log.error(e, s"Failed, trying again in $RetryDelay")
      context.system.scheduler.scheduleOnce(RetryDelay, self, Repeat(() => work))(context.dispatcher)
  }

  override def unhandled(message: Any): Unit = message match {
    case Repeat(work) => repeatOnError(work())
    case _ => super.unhandled(message)
  }
}

object RepeatOnError {
  val RetryDelay: FiniteDuration = 10.seconds

  private case class Repeat(work: () => Unit)
}
