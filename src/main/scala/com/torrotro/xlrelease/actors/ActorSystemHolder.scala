package com.torrotro.xlrelease.actors

import akka.actor.CoordinatedShutdown.Reason

object `package` {
  /**
   * Lazy, so the holder's system is read only on first use.
   */
  lazy val system = PlayActorSystemHolder.system

}

/**
 * Singleton reason for coordinated shutdown.
 */
case object GracefulShutdownReason extends Reason
