package com.torrotro.xlrelease.actors

import akka.actor.{Actor, Stash}

/**
 * Replays the stashed messages into the new behaviour.
 */
trait Unstash {
  this: Actor with Stash =>

  def unstashAndBecome(behavior: Actor.Receive): Unit = {
    unstashAll()
    context.become(behavior)
  }
}
