/*
 * Checks the verdicts of the majority and oldest auto-downing rules against hand-made views of a
 * real three-node cluster. Decides replaces the rules' watching of the cluster with a Decide
 * message. Each ask sets members, unreachable and active, then gets back DownUnreachable or
 * DownReachable. The three systems form one cluster once per class, and sorting its members by age
 * names them oldest, young and youngest.
 */
package com.torrotro.xlrelease.actors.cluster.downing

import akka.actor.{ActorRef, ActorSystem, Address, Props}
import akka.cluster.{Cluster, Member, MemberStatus}
import akka.pattern.ask
import akka.util.Timeout
import com.torrotro.xlrelease.actors.cluster.downing.DowningRulesTest._
import com.torrotro.xlrelease.actors.cluster.downing.LeaderAutoDowningActor._
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import scala.collection.immutable.SortedSet
import scala.concurrent.Await
import scala.concurrent.duration._

object DowningRulesTest {
  /**
   * members is the whole membership, unreachable the part the rule cannot reach, and active what
   * getActiveMembers will report.
   */
  case class Decide(members: Seq[Member], unreachable: Set[Member], active: Seq[Member])

  /** Answers the decision on the given membership, without watching the cluster. */
  trait Decides extends LeaderAutoDowningActor {
    private var active = Seq.empty[Address]
    /**
     * An empty preStart skips whatever the parent would set up at start, so the fields change only
     * through Decide.
     */
    override def preStart(): Unit = ()
    override def getActiveMembers: Seq[Address] = active
    override def receive: Receive = {
      case Decide(all, down, alive) =>
        // Sorted by Member.ageOrdering, oldest first.
        members = SortedSet(all: _*)(Member.ageOrdering)
        unreachable = down.map(_.address)
        active = alive.map(_.address)
        // Replies with decide() on the state just set, so each answer depends only on this
        // message.
        sender() ! decide()
    }
  }

  class Majority extends MajorityLeaderAutoDowning(1.minute, 1.minute) with Decides
  class Oldest extends OldestLeaderAutoDowning(1.minute, 1.minute) with Decides
}

/**
 * PER_CLASS lets the BeforeAll and AfterAll methods be instance methods that share the three
 * systems.
 */
@TestInstance(Lifecycle.PER_CLASS)
class DowningRulesTest {

  private val config = ConfigFactory.parseString(
    """akka.actor.provider = cluster
      |akka.remote.artery.canonical { hostname = "localhost", port = 0 }
      |akka.cluster.downing-provider-class = ""
      |""".stripMargin).withFallback(ConfigFactory.load())
  private val systems = Seq.fill(3)(ActorSystem("downing", config))
  /**
   * Assigned once the cluster is up, by age.
   */
  private var oldest, young, youngest: Member = _

  @BeforeAll
  def formCluster(): Unit = {
    // Every system, the first included, joins the first system's address, forming one cluster
    // there.
    systems.foreach(Cluster(_).join(Cluster(systems.head).selfAddress))
    val deadline = 30.seconds.fromNow
    // Waits up to 30 seconds for the first system to see all three members Up.
    while (Cluster(systems.head).state.members.count(_.status == MemberStatus.Up) < 3 && deadline.hasTimeLeft()) Thread.sleep(200)
    val byAge = Cluster(systems.head).state.members.toSeq.sorted(Member.ageOrdering)
    oldest = byAge(0); young = byAge(1); youngest = byAge(2)
  }

  @AfterAll
  def stop(): Unit = systems.foreach(s => Await.ready(s.terminate(), 30.seconds))

  private def decide(rule: ActorRef, members: Seq[Member], unreachable: Set[Member], active: Seq[Member]) =
    Await.result(rule.ask(Decide(members, unreachable, active))(Timeout(10.seconds)), 10.seconds)

  @Test
  def majorityWinsAndATieGoesToTheSideOfTheActiveOldest(): Unit = {
    val majority = systems.head.actorOf(Props(new Majority))
    val all = Seq(oldest, young, youngest)
    // Of three members, losing one leaves the reachable side the majority, so the unreachable one
    // is downed; losing two makes the reachable side the minority, so it downs itself.
    assertEquals(DownUnreachable, decide(majority, all, Set(youngest), all))
    assertEquals(DownReachable, decide(majority, all, Set(young, youngest), all))
    val two = Seq(oldest, young)
    // Two members split one against one. The tie goes to the side of the oldest active member,
    // here the unreachable oldest, so the reachable side is downed.
    assertEquals(DownReachable, decide(majority, two, Set(oldest), two))
    // Same split, but only young is active, so the tie goes to the reachable young.
    assertEquals(DownUnreachable, decide(majority, two, Set(oldest), Seq(young)))
    // young is the only active member and is unreachable, so the reachable side loses the tie.
    assertEquals(DownReachable, decide(majority, two, Set(young), Seq(young)))
  }

  @Test
  def theSideOfTheOldestActiveMemberWinsWhateverItsSize(): Unit = {
    val oldestRule = systems.head.actorOf(Props(new Oldest))
    val all = Seq(oldest, young, youngest)
    // The oldest alone on the reachable side still wins against two.
    assertEquals(DownUnreachable, decide(oldestRule, all, Set(young, youngest), all))
    // The oldest is unreachable, so the reachable majority is downed.
    assertEquals(DownReachable, decide(oldestRule, all, Set(oldest), all))
    // The oldest is not active; the oldest active member is young, which is reachable, so the
    // reachable side wins.
    assertEquals(DownUnreachable, decide(oldestRule, all, Set(oldest), Seq(young, youngest)))
    // With nothing unreachable and no active members, the answer is still DownReachable.
    assertEquals(DownReachable, decide(oldestRule, all, Set.empty, Seq.empty))
  }
}
