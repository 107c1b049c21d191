package com.torrotro.xlrelease.actors.triggers

import akka.actor.{Actor, ActorLogging}
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.xlrelease.domain.ReleaseTrigger
import com.torrotro.xlrelease.triggers.ReleaseTriggerService

/**
 * Works on a trigger as it is stored; one that is gone is logged and left.
 */
trait ReadTriggerSupport {
  this: Actor with ActorLogging =>

  val triggerService: ReleaseTriggerService

  def withTrigger(triggerId: String, f: ReleaseTrigger => Unit): Unit = {
    val trigger = try Some(triggerService.findById(triggerId)) catch {
      case e: NotFoundException =>
        log.warning(s"Release trigger $triggerId is gone: ${e.getMessage}")
        None
    }
    trigger.foreach(f)
  }

  /** The same, in the curried form; the implicit keeps the two apart once erased. */
  def withTrigger(triggerId: String)(f: ReleaseTrigger => Unit)(implicit d: DummyImplicit): Unit = withTrigger(triggerId, f)
}
