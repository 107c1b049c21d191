/*
 * Tracks which Akka cluster members a node has seen and switches the node to active once it
 * registers itself in the cluster. After an Initialize message the actor collects member joins and
 * leaves until it receives its own SelfAddedToCluster event. That event moves it to Active, and
 * entering Active marks the node active and runs the supplied callback. Membership stays tracked
 * after that.
 */
package com.torrotro.xlrelease.actors.cluster

import akka.actor.{LoggingFSM, Props}
import akka.cluster.Member
import com.torrotro.xlplatform.hotstandby.HotStandbyDetector._
import com.torrotro.xlplatform.hotstandby.NodeState

import scala.collection.immutable.SortedSet

object XlrFullClusterNodeStateManager {
  /**
   * The function given here becomes the doActivation constructor argument, so it runs on each
   * transition into Active.
   */
  def clusterNodeStateManager(initialize: () => Unit): Props = Props(classOf[XlrFullClusterNodeStateManager], initialize)

  sealed trait State
  case object Initial extends State
  case object AwaitSelfRegistration extends State
  case object Standby extends State
  case object Active extends State
  case object SplitBrainDetection extends State
}

class XlrFullClusterNodeStateManager(doActivation: () => Unit) extends LoggingFSM[XlrFullClusterNodeStateManager.State, Data] {

  import XlrFullClusterNodeStateManager._

  startWith(Initial, ClusterMembers(SortedSet.empty[Member](Member.ordering)))

  implicit private val executor = context.system.dispatcher

  when(Initial) {
    case Event(Initialize, _) =>
      stateLog("Initializing Cluster State...")
      // Replaces the initial data with a set in age order, oldest member first.
      goto(AwaitSelfRegistration) using ClusterMembers(SortedSet.empty[Member](Member.ageOrdering))
  }

  when(AwaitSelfRegistration) {
    case Event(ClusterMemberAdded(member), ClusterMembers(members)) =>
      stateLog(s"Cluster member $member joined")
      stay() using ClusterMembers(members + member)

    case Event(ClusterMemberLeft(member), ClusterMembers(members)) =>
      stateLog(s"Cluster member $member left")
      stay() using ClusterMembers(members - member)

    // Both branches for SelfAddedToCluster give the same result and differ only in the log text.
    // For example, if A and B joined earlier, the data becomes Brain(me, {A, B, me}).
    case Event(SelfAddedToCluster(me), ClusterMembers(members)) if members.isEmpty =>
      stateLog("I've joined the cluster and am the only one. Becoming active!")
      goto(Active) using Brain(me, members + me)

    case Event(SelfAddedToCluster(me), ClusterMembers(members)) =>
      stateLog("I've joined an active cluster, going to Active mode")
      goto(Active) using Brain(me, members + me)
  }

  onTransition {
    case _ -> Active =>
      activate()
  }

  when(Active) {
    case Event(ClusterMemberAdded(member), Brain(me, members)) =>
      stateLog(s"Cluster member $member joined")
      stay() using Brain(me, members + member)

    case Event(ClusterMemberLeft(member), Brain(me, members)) =>
      stateLog(s"Cluster member $member left")
      stay() using Brain(me, members - member)
  }

  def activate(): Unit = {
    stateLog("Activating myself")
    // The flag is set before the callback runs.
    NodeState.setActive(true)

    stateLog("Invoking activation callback")
    doActivation()

    stateLog("Fully activated!")
  }

  def stateLog(m: => String): Unit = {
    log.info(s"$stateName -- $m")
  }

  // Must stay after every when and onTransition registration so the FSM starts in Initial with the
  // data from startWith.
  initialize()

}
