package com.torrotro.xlrelease.actors

import akka.actor.{Actor, OneForOneStrategy, SupervisorStrategy}

/**
 * Hands the failures of the actor's children up to its own parent.
 */
trait Escalate extends Actor {
  override val supervisorStrategy: SupervisorStrategy = OneForOneStrategy() {
    case _ => SupervisorStrategy.Escalate
  }
}
