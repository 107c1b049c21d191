package com.torrotro.xlrelease.actors.cluster.downing

import akka.actor.{ActorSystem, Address, Props}
import akka.cluster.DowningProvider
import com.torrotro.xlplatform.hotstandby.NodeState
import com.torrotro.xlrelease.actors.cluster.downing.LeaderAutoDowningActor._

import scala.concurrent.duration._

class MajorityLeaderAutoDowningProvider(system: ActorSystem) extends DowningProvider {
  val conf = system.settings.config

  override def downRemovalMargin: FiniteDuration = conf.getDuration("akka.cluster.custom-downing.down-removal-margin").toMillis millis

  private val stableAfter = conf.getDuration("akka.cluster.custom-downing.stable-after").toMillis millis

  override def downingActorProps: Option[Props] = Some(MajorityLeaderAutoDowning.props(stableAfter, downRemovalMargin))
}

object MajorityLeaderAutoDowning {
  def props(stableAfter: FiniteDuration, downRemovalMargin: FiniteDuration): Props =
    Props(classOf[MajorityLeaderAutoDowning], stableAfter, downRemovalMargin)
}

/**
  * Majority Leader Auto-downing provider which ensures that the cluster does not split into N clusters by
  * deciding that the majority "wins".
  *
  * If a 50/50 split occurs then the side that has the "oldest" member (the one with the lowest ordinal/creation time)
  * will decide on the action, and the other side will be downed.
  *
  * Only the leader can make the decision, but it can make this decision on behalf of other partitions.
  *
  *
  * @param stableAfter The duration to consider the cluster topology changes stable and start downing process.
  * @param downRemovalMargin The margin to consider a node previous state lost when it was downed by other node.
  */
class MajorityLeaderAutoDowning(stableAfter: FiniteDuration, downRemovalMargin: FiniteDuration)
  extends LeaderAutoDowningActor(stableAfter, downRemovalMargin) {

  /**
   * Sizes are compared by doubling instead of dividing, so odd counts never round. With 5 members,
   * 2 unreachable gives 4 < 5, so this side is the majority.
   */
  def decide(): DownAction = {
    val unreachableSize = unreachableMembers.size
    val membersSize = members.size
    log.info(s"Deciding on current cluster state: $unreachableSize of $membersSize members unreachable.")
    // An exact half, for example 2 of 4 unreachable, is a tie decided by the oldest member.
    if (unreachableSize * 2 == membersSize) {
      log.info("Both partitions are equal in size, break the tie by keeping the side with oldest member.")

      // Even size, need tie breaker.
      // The side that has the oldest member wins, as long as that member is active.
      val oldestMember = members.head.address
      // members.head is taken as the oldest, so members must be ordered oldest first.
      val oldestIsActive = isActiveMember(oldestMember)
      log.info(s"Oldest member [$oldestMember] detected as being ${if (oldestIsActive) "active" else "inactive"}.")
      // This side loses if the oldest is unreachable and active, or reachable and inactive. It
      // wins if the oldest is unreachable and inactive, or reachable and active.
      if (unreachable(oldestMember) && oldestIsActive) {
        log.info(s"Downing my partition [$reachable] - other partition has active oldest.")
        DownReachable
      } else if (reachable(oldestMember) && !oldestIsActive) {
        log.info(s"Downing my partition [$reachable] - my partition has invalid oldest.")
        DownReachable
      } else {
        log.info(s"Downing other partition [$unreachable] - my partition has the current active oldest.")
        DownUnreachable
      }
    }
    else if (unreachableSize * 2 < membersSize) {
      log.info(s"We are in majority, downing other partition [$unreachable].")
      // Unreachable are in minority
      DownUnreachable
    }
    else {
      log.info(s"We are in minority, downing my partition [$reachable].")
      DownReachable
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
