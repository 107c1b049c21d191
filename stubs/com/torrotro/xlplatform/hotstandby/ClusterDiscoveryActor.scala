/*
 * Stand-in for the platform's cluster discovery, which cannot be had: prepares the membership
 * store, registers this node and renews its registration every heartbeat, joins the nodes
 * registered there (or starts the cluster when there are none), and tells the state manager who
 * joins and leaves.
 */
package com.torrotro.xlplatform.hotstandby

import akka.actor.{Actor, ActorLogging, ActorRef, Address, Props, Status, Timers}
import akka.cluster.ClusterEvent.{InitialStateAsEvents, MemberRemoved, MemberUp}
import akka.cluster.{Cluster, Member, MemberStatus}
import akka.pattern.pipe
import com.torrotro.xlplatform.hotstandby.HotStandbyDetector._
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement.{Data, Failure, Success}

import scala.concurrent.{ExecutionContext, Future}
import scala.concurrent.duration.FiniteDuration

object ClusterDiscoveryActor {
  def props(cluster: Cluster, membership: ClusterMembershipManagement, heartbeatInterval: FiniteDuration): Props =
    Props(new ClusterDiscoveryActor(cluster, membership, heartbeatInterval))

  case class Start(stateManager: ActorRef)

  private case object Heartbeat
}

class ClusterDiscoveryActor(cluster: Cluster, membership: ClusterMembershipManagement, heartbeatInterval: FiniteDuration)
  extends Actor with ActorLogging with Timers {

  import ClusterDiscoveryActor._

  private implicit val executionContext: ExecutionContext = context.dispatcher

  private val selfAddress = cluster.selfAddress
  private var stateManager: ActorRef = _
  private var started = false
  private var seedNodes = Seq.empty[Address]
  private var lookedAlone = false
  private var announced = Set.empty[Member]

  override def receive: Receive = {
    case Start(manager) =>
      stateManager = manager
      manager ! Initialize
      cluster.subscribe(self, InitialStateAsEvents, classOf[MemberUp], classOf[MemberRemoved])
      register()

    case Heartbeat => register()

    case Data(seeds) =>
      if (!started) {
        started = true
        timers.startTimerWithFixedDelay(Heartbeat, Heartbeat, heartbeatInterval)
      }
      join(seeds.map(_.address))

    case Success =>

    case Failure(msg) => failed(msg)
    case Status.Failure(e) => failed(e.toString)

    case MemberUp(member) if member.address == selfAddress =>
      // Those up before this node are told first, so the state manager knows its elders.
      cluster.state.members.filter(m => m.status == MemberStatus.Up && m != member).foreach(announce)
      stateManager ! SelfAddedToCluster(member)
      announced += member
    case MemberUp(member) => announce(member)
    case MemberRemoved(member, _) =>
      announced -= member
      stateManager ! ClusterMemberLeft(member)
  }

  private def announce(member: Member): Unit = if (!announced(member)) {
    announced += member
    stateManager ! ClusterMemberAdded(member)
  }

  /** Registers or renews this node; until it is in the cluster, also lists the seeds to join. */
  private def register(): Unit = {
    val inCluster = cluster.selfMember.status != MemberStatus.Removed
    val prepared = if (started) Future.successful(Success) else membership.createManagementInfra()
    prepared.flatMap {
      case Success => membership.heartbeat(cluster)
      case failure => Future.successful(failure)
    }.flatMap {
      case Success if !inCluster => membership.listActiveSeeds(cluster, executionContext)
      case result => Future.successful(result)
    }.pipeTo(self)
  }

  /**
   * With no other node registered, this node starts the cluster, once it has looked again a
   * heartbeat later (nodes that start together then see each other). Otherwise the seeds are
   * ordered by address, so that only the first of them may start the cluster alone.
   */
  private def join(registered: Seq[Address]): Unit = {
    val seeds = (registered.filterNot(_ == selfAddress) :+ selfAddress).sorted(Member.addressOrdering)
    if (seeds == Seq(selfAddress) && !lookedAlone) lookedAlone = true
    else if (seeds != seedNodes) {
      seedNodes = seeds
      log.info("Joining the cluster through {}", seeds.mkString(", "))
      cluster.joinSeedNodes(seeds)
    }
  }

  private def failed(msg: String): Unit =
    if (!started && membership.failFast) {
      log.error("Cluster membership failed, stopping: {}", msg)
      context.system.terminate()
    } else {
      log.warning("Cluster membership failed: {}", msg)
      if (!started) timers.startSingleTimer(Heartbeat, Heartbeat, heartbeatInterval)
    }
}
