package com.torrotro.xlrelease.service

import akka.actor.{Actor, ActorSystem, Props, RootActorPath}
import akka.cluster.{Cluster, MemberStatus}
import com.torrotro.xlrelease.events.XLReleaseEventBus
import com.torrotro.xlrelease.scheduler.events.JobEvent
import org.springframework.stereotype.Service

/**
 * Tells the nodes of the cluster of a job event: the receiver of each node publishes it on that
 * node's event bus. A node that runs alone has no other node to tell.
 */
@Service
class ClusterBroadcastService(eventBus: XLReleaseEventBus) extends BroadcastService {

  @volatile private var system: Option[ActorSystem] = None

  /** Starts this node's receiver of the events that other nodes broadcast. */
  def listen(actorSystem: ActorSystem): Unit = {
    actorSystem.actorOf(Props(new ClusterBroadcastService.Receiver(eventBus)), ClusterBroadcastService.ReceiverName)
    system = Some(actorSystem)
  }

  override def broadcast(event: JobEvent, includeThis: Boolean): Unit = {
    if (includeThis) eventBus.publish(event)
    system.filter(_.hasExtension(Cluster)).foreach { actorSystem =>
      val cluster = Cluster(actorSystem)
      cluster.state.members.filter(m => m.status == MemberStatus.Up && m.address != cluster.selfAddress).foreach { member =>
        actorSystem.actorSelection(RootActorPath(member.address) / "user" / ClusterBroadcastService.ReceiverName) ! event
      }
    }
  }
}

object ClusterBroadcastService {
  val ReceiverName = "job-events"

  private class Receiver(eventBus: XLReleaseEventBus) extends Actor {
    override def receive: Receive = {
      case event: JobEvent => eventBus.publish(event)
    }
  }
}
