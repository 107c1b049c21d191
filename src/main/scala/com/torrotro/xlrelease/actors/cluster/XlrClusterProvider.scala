/*
 * Builds the cluster membership store and starts this node's cluster actors as an Akka extension.
 * At construction the JDBC URL in the membership config picks a SQL dialect, kept with the
 * configured TTL as membershipManagement. start then creates a state-manager actor chosen by the
 * cluster mode, passing it the initialize callback, and a discovery actor that uses the membership
 * store and heartbeat interval; the discovery actor is sent Start carrying the state manager's
 * ref.
 */
package com.torrotro.xlrelease.actors.cluster

import akka.actor.{ActorRef, ExtendedActorSystem, Extension}
import akka.cluster.Cluster
import com.torrotro.xlplatform.hotstandby.ClusterDiscoveryActor.Start
import com.torrotro.xlplatform.hotstandby.membership._
import com.torrotro.xlplatform.hotstandby.{ClusterConfig, ClusterDiscoveryActor, ClusterMode, DataSourceConfig, HotStandbyDetector}
import com.torrotro.xlrelease.actors.cluster.membership.{ClusterMembershipDB2Dialect, ClusterMembershipDerbyDialect, ClusterMembershipH2Dialect, ClusterMembershipMSSQLDialect}

import scala.concurrent.duration.FiniteDuration
import scala.util.matching.Regex

class XlrClusterProvider(extendedSystem: ExtendedActorSystem, config: ClusterConfig) extends Extension {

  private implicit val system = extendedSystem
  private implicit val executionContext = extendedSystem.dispatcher

  private val cluster: Cluster = Cluster(system)

  val Oracle: Regex = "jdbc:oracle.*".r
  val MySQL: Regex = "jdbc:mysql.*".r
  val PostgreSQL: Regex = "jdbc:postgresql.*".r

  val DB2: Regex = "jdbc:db2.*".r
  val MSSQL: Regex = "jdbc:sqlserver.*".r
  val H2: Regex = "jdbc:h2.*".r
  val Derby: Regex = "jdbc:derby.*".r

  /**
   * Evaluated during construction, so an unsupported URL fails as soon as the extension is
   * created. It must stay below the regex vals: they would still be null when selectDialect reads
   * them.
   */
  val membershipManagement: ClusterMembershipManagement = selectDialect(config.membership.datasource, config.membership.ttl)

  def start(initialize: () => Unit): Unit = {
    val clusterStateManagerActor: ActorRef = config.mode match {
      case ClusterMode.Full =>
        system.actorOf(XlrFullClusterNodeStateManager.clusterNodeStateManager(initialize))
      case ClusterMode.HotStandby =>
        system.actorOf(HotStandbyDetector.hotStandbyDetector(initialize))
      // Any other mode throws here, before the discovery actor is created.
      case _ => throw new IllegalArgumentException(s"This extension is only valid with cluster usage.")
    }

    val discoveryActor = system.actorOf(ClusterDiscoveryActor.props(cluster, membershipManagement, config.membership.heartbeatInterval))
    discoveryActor ! Start(clusterStateManagerActor)
  }

  private def selectDialect(dsConfig: DataSourceConfig, ttl: FiniteDuration, failFast: Boolean = true): ClusterMembershipSQLManagement = dsConfig.url.toLowerCase match {
    case Oracle() => new ClusterMembershipOracleDialect(dsConfig, ttl, failFast)
    case MySQL() => new ClusterMembershipMySQLDialect(dsConfig, ttl, failFast)
    case PostgreSQL() => new ClusterMembershipPostgreSQLDialect(dsConfig, ttl, failFast)
    case DB2() => new ClusterMembershipDB2Dialect(dsConfig, ttl, failFast)
    case MSSQL() => new ClusterMembershipMSSQLDialect(dsConfig, ttl, failFast)
    case H2() => new ClusterMembershipH2Dialect(dsConfig, ttl, failFast)
    case Derby() => new ClusterMembershipDerbyDialect(dsConfig, ttl, failFast)
    case _ => throw new IllegalArgumentException(s"Could not determine the correct dialect for JDBC url: ${dsConfig.url}")
  }
}
