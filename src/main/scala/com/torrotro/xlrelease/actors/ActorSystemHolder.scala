package com.torrotro.xlrelease.actors

import akka.actor.{ActorSystem, CoordinatedShutdown}
import akka.actor.CoordinatedShutdown.Reason
import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.spring.akka.SpringExtension
import grizzled.slf4j.Logging
import org.springframework.beans.factory.DisposableBean
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.concurrent.Await
import scala.concurrent.duration._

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

/**
 * The process's actor system, as the package object reads it: the one the holder created last.
 */
object PlayActorSystemHolder {
  @volatile var system: ActorSystem = _
}

/**
 * Holds the actor system that the start creates (XlrBooter), from the Akka settings among the
 * server's settings, with the Spring extension registered so that actors can be Spring beans. The
 * system is shut down with the Spring context.
 */
@Component
class ActorSystemHolder @Autowired()(xlrConfig: XlrConfig, springExtension: SpringExtension) extends DisposableBean with Logging {

  @volatile private var created: Option[ActorSystem] = None

  def start(): ActorSystem = synchronized {
    created.getOrElse {
      val system = ActorSystem("release-server", xlrConfig.actorSystemConfig)
      // The extension is the Spring bean itself, wired before it is registered here.
      system.registerExtension(SpringExtension)
      PlayActorSystemHolder.system = system
      created = Some(system)
      system
    }
  }

  def actorSystem: ActorSystem = created.getOrElse(throw new IllegalStateException("The actor system has not been started"))

  override def destroy(): Unit = synchronized {
    created.foreach { system =>
      logger.info("Shutting down the actor system")
      Await.ready(CoordinatedShutdown(system).run(GracefulShutdownReason), 30.seconds)
    }
    created = None
  }
}
