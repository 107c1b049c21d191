/*
 * Implements leader-driven auto-downing for an Akka cluster. The actor subscribes to cluster
 * events and keeps its own set of members and unreachable addresses. Each membership change pushes
 * a stability deadline forward. On a periodic Tick, if this node is leader, has seen itself Up,
 * knows of unreachable nodes and the deadline has passed, the subclass's decide() picks which side
 * goes down, and down or downSelf carries it out. When this node is removed, the actor system
 * terminates and the JVM exits with a fixed code.
 */
package com.torrotro.xlrelease.actors.cluster.downing

import akka.actor.{Actor, ActorLogging, Address, Cancellable}
import akka.cluster.ClusterEvent._
import akka.cluster.{Cluster, Member, MemberStatus}
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement
import com.torrotro.xlrelease.actors.cluster.XlrCluster

import concurrent.Await
import concurrent.duration.{FiniteDuration, _}
import scala.collection.immutable
import scala.util.{Success, Try}

object LeaderAutoDowningActor {

  /**
   * Passed to System.exit in shutdownMember, both on normal termination and on the timed fallback.
   */
  val NODE_DOWNED_EXIT_CODE = 42

  sealed trait DownAction

  /**
   * Decision that reachable nodes should go down.
   */
  case object DownReachable extends DownAction

  /**
   * Decision that unreachable should go down.
   */
  case object DownUnreachable extends DownAction

  // Internal message that triggers the periodic downing check.
  case object Tick

  // Unreachable members in these states are not tracked.
  val ignoredStatus = Set[MemberStatus](MemberStatus.Down, MemberStatus.Exiting)

}

abstract class LeaderAutoDowningActor(val stableAfter: FiniteDuration, val downRemovalMargin: FiniteDuration) extends Actor with ActorLogging {

  import LeaderAutoDowningActor._

  def resetStableDeadline() = Deadline.now + stableAfter

  val cluster: Cluster = Cluster(context.system)
  val selfAddress: Address = cluster.selfAddress

  val tickTask: Cancellable = {
    // For example, stableAfter 10s gives 5s, and 600ms gives 300ms, raised to 500ms. The first
    // Tick fires after interval and later ones every interval / 2, so 2.5s for the 10s case.
    val interval: FiniteDuration = stableAfter / 2 max 500.millis
    context.system.scheduler.schedule(interval, interval / 2, self, Tick)(context.dispatcher, self)
  }

  var isLeader: Boolean = false
  var selfAdded: Boolean = false

  var stableDeadline: Deadline = resetStableDeadline()

  var unreachable: Set[Address] = Set.empty
  /**
   * Ordered by Member.ageOrdering, so iteration runs oldest member first.
   */
  var members: immutable.SortedSet[Member] = immutable.SortedSet()(Member.ageOrdering)

  lazy val membershipManagement: ClusterMembershipManagement = XlrCluster(context.system).membershipManagement

  override def preStart(): Unit = {
    cluster.subscribe(self, initialStateMode = InitialStateAsEvents, classOf[ClusterDomainEvent])
    cluster.registerOnMemberRemoved(shutdownMember())
    super.preStart()
  }

  override def postStop(): Unit = {
    cluster.unsubscribe(self)
    tickTask.cancel()
    super.postStop()
  }

  /**
   * Decide which side of the partition should be downed.
   */
  def decide(): DownAction

  /**
   * Downs the given member.
   */
  def down(member: Address): Unit

  /**
   * Downs this node.
   */
  def downSelf(): Unit

  def shutdownMember(): Unit = {
    log.info("Shutting down XL Release node to avoid inconsistent cluster state.")
    // The exit is tied to termination, so it runs once the system has fully stopped.
    context.system.registerOnTermination(System.exit(NODE_DOWNED_EXIT_CODE))
    context.system.terminate()
    new Thread() {
      override def run(): Unit = {
        Try {
          // Waits half of downRemovalMargin but at least 10s, so 30s gives 15s and 10s gives 10s.
          // If the wait fails or times out, the JVM exits anyway.
          Await.ready(context.system.whenTerminated, (downRemovalMargin / 2) max (10 seconds))
        }.failed.foreach(_ => System.exit(NODE_DOWNED_EXIT_CODE))
      }
    }.start()
  }

  def add(m: Member): Unit = {
    // Removing before adding lets the given instance, with its current status, replace any stored
    // entry that compares equal.
    members = members - m + m
  }

  def unreachableMembers: immutable.SortedSet[Member] =
    members filter { m => unreachable(m.address) }

  def reachableMembers: immutable.SortedSet[Member] =
    members filter { m => !unreachable(m.address) }

  def reachable: immutable.SortedSet[Address] =
    reachableMembers map { _.address }

  /**
   * Read from the live cluster state, because unreachable Joining members are never added to
   * members.
   */
  def joining: immutable.Set[Address] = cluster.state.members collect {
    case m if m.status == MemberStatus.Joining => m.address
  }

  def receive: Receive =
    handleMemberUpdates orElse
      handleTick

  def handleMemberUpdates: Receive = {
    case UnreachableMember(m) => unreachableMember(m)
    case ReachableMember(m) => reachableMember(m)
    case MemberUp(m) => memberUp(m)
    case MemberRemoved(m, _) => memberRemoved(m)
    case LeaderChanged(leader) => isLeader = leader.contains(selfAddress)
  }

  def handleTick: Receive = {
    case Tick =>
      val shouldAct = isLeader && selfAdded && unreachable.nonEmpty && stableDeadline.isOverdue
      if (shouldAct) decideAndDownMembers()

    // Remaining cluster events are matched here so they are not reported as unhandled.
    case _: ClusterDomainEvent => // ignore
  }

  def unreachableMember(m: Member): Unit = {
    require(m.address != selfAddress, "selfAddress cannot be unreachable")

    if(!ignoredStatus(m.status)) {
      unreachable += m.address
      // An unreachable Joining node is kept only in unreachable. It can still be downed under
      // DownUnreachable, but it is absent from unreachableMembers.
      if(m.status != MemberStatus.Joining)
        add(m)
    }
    // The deadline resets even when the status is ignored.
    stableDeadline = resetStableDeadline()
  }

  def reachableMember(m: Member): Unit = {
    unreachable -= m.address
    stableDeadline = resetStableDeadline()
  }

  def memberUp(m: Member): Unit = {
    add(m)
    if(m.address == selfAddress) {
      selfAdded = true
    }
    stableDeadline = resetStableDeadline()
  }

  def memberRemoved(m: Member): Unit = {
    if(m.address == selfAddress)
      // Stopping runs postStop, which unsubscribes and cancels the tick.
      context.stop(self)
    else {
      unreachable -= m.address
      members -= m
      stableDeadline = resetStableDeadline()
    }
  }

  def decideAndDownMembers(): Unit = {
    val downableMembers = decide() match {
      case DownUnreachable => unreachable
      // Reachable tracked members plus Joining nodes that are not unreachable. This set may
      // include selfAddress.
      case DownReachable => reachable ++ joining.filterNot(unreachable)
    }

    if(downableMembers.nonEmpty) {
      downableMembers foreach { node =>
        if (node != selfAddress) down(node)
      }
      // Self goes down only after down has been called for every other chosen node.
      if (downableMembers.contains(selfAddress)) downSelf()
      stableDeadline = resetStableDeadline()
    }
  }

  def getActiveMembers: Seq[Address] = {
    // Blocks the actor for up to stableAfter. Any failure or reply of an unexpected shape yields
    // an empty Seq, so isActiveMember then returns false.
    Try(Await.result(membershipManagement.listActiveSeeds(cluster, context.dispatcher), stableAfter)) match {
      case Success(ClusterMembershipManagement.Data(activeMembers: Seq[ClusterMembershipManagement.Seed])) => activeMembers.map(_.address)
      case _ => Seq.empty
    }
  }

  def isActiveMember(memberAddress: Address): Boolean = {
    getActiveMembers.contains(memberAddress)
  }
}
