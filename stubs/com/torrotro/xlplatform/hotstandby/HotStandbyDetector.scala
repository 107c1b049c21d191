/*
 * Stand-in for the platform's hot-standby detector, which cannot be had: of the nodes in the
 * cluster only the oldest is active; the others stand by and the next oldest takes over when it
 * leaves. Also the states' data and the membership messages that state managers receive.
 */
package com.torrotro.xlplatform.hotstandby

import akka.actor.{LoggingFSM, Props}
import akka.cluster.Member
import com.torrotro.xlrelease.actors.cluster.downing.AutoDowning

import scala.collection.immutable.SortedSet

object HotStandbyDetector {
  def hotStandbyDetector(initialize: () => Unit): Props = Props(classOf[HotStandbyDetector], initialize)

  sealed trait State
  case object Initial extends State
  case object AwaitSelfRegistration extends State
  case object Standby extends State
  case object Active extends State

  sealed trait Data
  case class ClusterMembers(members: SortedSet[Member]) extends Data
  case class Brain(me: Member, members: SortedSet[Member]) extends Data

  case object Initialize
  case class ClusterMemberAdded(member: Member)
  case class ClusterMemberLeft(member: Member)
  case class SelfAddedToCluster(me: Member)
}

class HotStandbyDetector(activate: () => Unit) extends LoggingFSM[HotStandbyDetector.State, HotStandbyDetector.Data] {

  import HotStandbyDetector._

  startWith(Initial, ClusterMembers(SortedSet.empty[Member](Member.ageOrdering)))

  when(Initial) {
    case Event(Initialize, _) => goto(AwaitSelfRegistration)
  }

  when(AwaitSelfRegistration) {
    case Event(ClusterMemberAdded(member), ClusterMembers(members)) => stay() using ClusterMembers(members + member)
    case Event(ClusterMemberLeft(member), ClusterMembers(members)) => stay() using ClusterMembers(members - member)
    case Event(SelfAddedToCluster(me), ClusterMembers(members)) => decide(Brain(me, members + me))
  }

  when(Standby) {
    case Event(ClusterMemberAdded(member), brain: Brain) => stay() using brain.copy(members = brain.members + member)
    case Event(ClusterMemberLeft(member), brain: Brain) => decide(brain.copy(members = brain.members - member))
  }

  when(Active) {
    case Event(ClusterMemberAdded(member), brain: Brain) => stay() using brain.copy(members = brain.members + member)
    case Event(ClusterMemberLeft(member), brain: Brain) => stay() using brain.copy(members = brain.members - member)
  }

  onTransition {
    case _ -> Standby => log.info("Standing by while an older node is active")
    case _ -> Active =>
      log.info("This node is the oldest: becoming active")
      NodeState.setActive(true)
      activate()
  }

  /** A node that is downing itself does not become active on the removals of its own shutdown. */
  private def decide(brain: Brain): State =
    if (!AutoDowning.isDowning && brain.members.headOption.contains(brain.me)) goto(Active) using brain else goto(Standby) using brain

  initialize()
}
