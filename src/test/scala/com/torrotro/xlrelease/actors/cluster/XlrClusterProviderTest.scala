/*
 * Boots real Akka actor systems from XlrConfig and checks the cluster layer end to end. It covers
 * choosing the membership SQL dialect from the JDBC URL, full-mode nodes registering in a shared
 * in-memory H2 database and joining one cluster, hot standby activating one node at a time, and a
 * job event crossing nodes through ClusterBroadcastService. Nodes created with the same database
 * name share the membership table, which is how they find each other. Each test stops its systems
 * in a finally block, so a failed assertion leaves no node running into the next test.
 */
package com.torrotro.xlrelease.actors.cluster

import java.sql.DriverManager
import java.util.concurrent.{CountDownLatch, TimeUnit}

import akka.actor.{ActorSystem, ExtendedActorSystem}
import akka.cluster.{Cluster, MemberStatus}
import com.torrotro.xlplatform.hotstandby.membership._
import com.torrotro.xlrelease.actors.cluster.membership.{ClusterMembershipDerbyDialect, ClusterMembershipH2Dialect}
import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.events.{Subscribe, XLReleaseEventBus}
import com.torrotro.xlrelease.scheduler.events.JobEvent
import com.torrotro.xlrelease.service.ClusterBroadcastService
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.Await
import scala.concurrent.duration._

class XlrClusterProviderTest {

  /**
   * Lays the test settings over the real root config: a short membership ttl and heartbeat, port 0
   * so each node binds a free port, and an empty downing provider class.
   */
  private def config(mode: String, url: String) = new XlrConfig(ConfigFactory.parseString(
    s"""xl.cluster { mode = $mode, membership { jdbc.url = "$url", ttl = 10s, heartbeat = 1s } }
       |akka.remote.artery.canonical.port = 0
       |akka.cluster.downing-provider-class = ""
       |""".stripMargin).withFallback(XlrConfig.getInstance().rootConfig))

  private def node(mode: String, db: String) =
    // DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive after its last connection
    // closes, so both nodes and the later direct query see the same tables.
    ActorSystem("release-server", config(mode, s"jdbc:h2:mem:$db;DB_CLOSE_DELAY=-1").actorSystemConfig)

  private def upMembers(system: ActorSystem) = Cluster(system).state.members.count(_.status == MemberStatus.Up)

  /**
   * Checks every 200 ms whether every given system sees count members Up, and gives up silently
   * after 30 seconds; the callers' own assertions then report any shortfall.
   */
  private def awaitUp(count: Int, systems: ActorSystem*): Unit = {
    val deadline = 30.seconds.fromNow
    while (systems.exists(upMembers(_) < count) && deadline.hasTimeLeft()) Thread.sleep(200)
  }

  private def stop(systems: ActorSystem*): Unit = systems.foreach(s => Await.ready(s.terminate(), 30.seconds))

  @Test
  def selectsTheMembershipDialectByTheJdbcUrl(): Unit = {
    val system = node("full", "dialects")
    try {
      def dialect(url: String) =
        // Builds a provider from a separate config holding only the URL under test, and reports
        // the class of its membership management, which is the dialect chosen.
        new XlrClusterProvider(system.asInstanceOf[ExtendedActorSystem], config("full", url).cluster).membershipManagement.getClass
      assertEquals(classOf[ClusterMembershipPostgreSQLDialect], dialect("jdbc:postgresql://localhost/xlr"))
      assertEquals(classOf[ClusterMembershipMySQLDialect], dialect("jdbc:mysql://localhost/xlr"))
      assertEquals(classOf[ClusterMembershipOracleDialect], dialect("jdbc:oracle:thin:@localhost:1521:xlr"))
      // The upper-case scheme is still expected to map to H2.
      assertEquals(classOf[ClusterMembershipH2Dialect], dialect("JDBC:H2:mem:xlr"))
      assertEquals(classOf[ClusterMembershipDerbyDialect], dialect("jdbc:derby://localhost/xlr"))
      // A URL for a database with no dialect here is rejected with IllegalArgumentException.
      assertThrows(classOf[IllegalArgumentException], () => dialect("jdbc:mariadb://localhost/xlr"))
    } finally stop(system)
  }

  @Test
  def fullModeNodesRegisterJoinOneClusterAndActivate(): Unit = {
    val (a, b) = (node("full", "full"), node("full", "full"))
    val activated = new CountDownLatch(2)
    try {
      // Each node's activation callback counts the latch down, so both must activate within 30
      // seconds.
      Seq(a, b).foreach(XlrCluster(_).start(() => activated.countDown()))
      assertTrue(activated.await(30, TimeUnit.SECONDS))
      awaitUp(2, a, b)
      assertEquals(Seq(2, 2), Seq(a, b).map(upMembers))
      // Queries the shared H2 table directly as sa; both nodes must hold a row whose ttl is still
      // ahead.
      val rows = DriverManager.getConnection("jdbc:h2:mem:full", "sa", "").createStatement()
        .executeQuery("SELECT COUNT(*) FROM cluster_members WHERE ttl > CURRENT_TIMESTAMP")
      rows.next()
      assertEquals(2, rows.getInt(1))
    } finally stop(a, b)
  }

  @Test
  def hotStandbyActivatesTheOldestAndTheOtherWhenItLeaves(): Unit = {
    val (a, b) = (node("hot-standby", "standby"), node("hot-standby", "standby"))
    val activated = Map(a -> new CountDownLatch(1), b -> new CountDownLatch(1))
    try {
      Seq(a, b).foreach(s => XlrCluster(s).start(() => activated(s).countDown()))
      awaitUp(2, a, b)
      // Waits a second so that any activation of the second node would already show in its latch.
      Thread.sleep(1000)
      // Which node wins is not fixed in advance, so the node whose latch reached zero is taken as
      // active.
      val (active, standby) = if (activated(a).getCount == 0) (a, b) else (b, a)
      assertEquals((0, 1), (activated(active).getCount, activated(standby).getCount))
      // Stopping the active node must hand activation to the standby within 30 seconds.
      stop(active)
      assertTrue(activated(standby).await(30, TimeUnit.SECONDS))
    } finally stop(a, b)
  }

  @Test
  def aJobEventBroadcastOnOneNodeReachesTheOther(): Unit = {
    val (a, b) = (node("full", "broadcast"), node("full", "broadcast"))
    val received = new CountDownLatch(1)
    val (busA, busB) = (new XLReleaseEventBus, new XLReleaseEventBus)
    // Only bus B subscribes, and only job1 counts, so the latch shows that the event reached node
    // b.
    busB.register(new Object {
      @Subscribe def onJobEvent(event: AJobEvent): Unit = if (event.jobId == "job1") received.countDown()
    })
    try {
      Seq(a, b).foreach(XlrCluster(_).start(() => ()))
      awaitUp(2, a, b)
      val (broadcastA, broadcastB) = (new ClusterBroadcastService(busA), new ClusterBroadcastService(busB))
      broadcastA.listen(a)
      broadcastB.listen(b)
      // includeThis is false, so the check rests only on delivery to the other node's bus.
      broadcastA.broadcast(AJobEvent("job1"), includeThis = false)
      assertTrue(received.await(10, TimeUnit.SECONDS))
    } finally stop(a, b)
  }
}

/**
 * A minimal JobEvent with just an id, sent as the broadcast payload.
 */
case class AJobEvent(jobId: String) extends JobEvent
