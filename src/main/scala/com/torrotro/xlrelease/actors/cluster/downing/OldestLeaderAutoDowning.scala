package com.torrotro.xlrelease.actors.cluster.downing

import akka.actor.{ActorSystem, Address, Props}
import akka.cluster.DowningProvider
import com.torrotro.xlplatform.hotstandby.NodeState
import com.torrotro.xlrelease.actors.cluster.downing.LeaderAutoDowningActor._

import scala.concurrent.duration._

class OldestLeaderAutoDowningProvider(system: ActorSystem) extends DowningProvider {
  val conf = system.settings.config

  override def downRemovalMargin: FiniteDuration = conf.getDuration("akka.cluster.custom-downing.down-removal-margin").toMillis millis

  private val stableAfter = conf.getDuration("akka.cluster.custom-downing.stable-after").toMillis millis

  override def downingActorProps: Option[Props] = Some(OldestLeaderAutoDowning.props(stableAfter, downRemovalMargin))
}

object OldestLeaderAutoDowning {
  def props(stableAfter: FiniteDuration, downRemovalMargin: FiniteDuration): Props =
    Props(classOf[OldestLeaderAutoDowning], stableAfter, downRemovalMargin)
}

/**
  * Oldest Leader Auto-downing provider which ensures that the cluster does not split into N clusters by
  * deciding that the side with the oldest member "wins".
  *
  * If a split occurs then the side that has the "oldest" member (the one with the lowest ordinal/creation time)
  * will decide on the action, and the other side will be downed.
  *
  * Only the leader can make the decision, but it can make this decision on behalf of other partitions.
  *
  *
  * @param stableAfter The duration to consider the cluster topology changes stable and start downing process.
  * @param downRemovalMargin The margin to consider a node previous state lost when it was downed by other node.
  */
class OldestLeaderAutoDowning(stableAfter: FiniteDuration, downRemovalMargin: FiniteDuration)
  extends LeaderAutoDowningActor(stableAfter, downRemovalMargin) {

  /**
   * Partition sizes are only logged. The decision depends only on where the oldest active member
   * is, so one node holding it outweighs any number of others.
   */
  def decide(): DownAction = {
    val unreachableSize = unreachableMembers.size
    val membersSize = members.size
    log.info(s"Deciding on current cluster state: $unreachableSize of $membersSize members unreachable.")

    val activeMembers = getActiveMembers

    // find returns the first active entry in members order, which is the oldest active member.
    members.find(member => activeMembers.contains(member.address)) match {
      // With no active member anywhere, this side downs itself even if it holds the majority.
      case None =>
        log.info(s"Downing my partition [$reachable] - no active cluster members found.")
        DownReachable
      case Some(oldestMember) =>
        log.info(s"Current active oldest member is [${oldestMember.address}].")
        // An unreachable oldest active member means the other side keeps running and this side
        // goes down.
        if (unreachable(oldestMember.address)) {
          log.info(s"Downing my partition [$reachable] - other partition has active oldest.")
          DownReachable
        } else {
          log.info(s"Downing other partition [$unreachable] - my partition has the current active oldest.")
          DownUnreachable
        }
    }
  }

  override def down(node: Address): Unit = {
    log.info("Downing member [{}].", node)
    cluster.down(node)
  }

  /**
   * This node is marked inactive and flagged as downing before shutdown begins, so no later step
   * sees it as active.
   */
  override def downSelf(): Unit = {
    log.info("Deactivating myself.")
    NodeState.setActive(false)
    AutoDowning.setDowning(true)
    log.info("Downing myself.")
    shutdownMember()
  }
}
