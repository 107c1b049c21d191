/*
 * Stand-in for the platform's SQL cluster membership, which cannot be had: the cluster_members
 * table of a JDBC database, one row per node with the time its registration expires (by the
 * database's clock). Dialects give the driver, the table and the SQL that sets the expiry.
 */
package com.torrotro.xlplatform.hotstandby.membership

import java.sql.{Connection, DriverManager}

import akka.actor.Address
import akka.cluster.Cluster
import com.torrotro.xlplatform.hotstandby.DataSourceConfig
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement._

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

abstract class ClusterMembershipSQLManagement(dataSource: DataSourceConfig, ttl: FiniteDuration, val failFast: Boolean)
  extends ClusterMembershipManagement {

  def driverName: String

  /** Inserts a registration: protocol, system, host, port, then the ttl in seconds. */
  def registerSelfSql: String

  /** Renews a registration: the ttl in seconds, host, port. */
  def heartbeatSql: String

  /** Runs f on a new connection without auto-commit, and closes it (what f did not commit is rolled back). */
  def withConnection[T](f: Connection => T): T = {
    Try(Class.forName(driverName)) // else a driver found by DriverManager serves the URL
    val connection = DriverManager.getConnection(dataSource.url, dataSource.username, dataSource.password)
    try {
      connection.setAutoCommit(false)
      try f(connection) finally connection.rollback()
    } finally connection.close()
  }

  override def heartbeat(cluster: Cluster)(implicit executionContext: ExecutionContext): Future[Result] = Future {
    val self = cluster.selfAddress
    withConnection { con =>
      val renew = con.prepareStatement(heartbeatSql)
      renew.setInt(1, ttl.toSeconds.toInt)
      renew.setString(2, self.host.get)
      renew.setInt(3, self.port.get)
      if (renew.executeUpdate() == 0) {
        val register = con.prepareStatement(registerSelfSql)
        register.setString(1, self.protocol)
        register.setString(2, self.system)
        register.setString(3, self.host.get)
        register.setInt(4, self.port.get)
        register.setInt(5, ttl.toSeconds.toInt)
        register.executeUpdate()
      }
      con.commit()
      Success
    }
  }

  override def listActiveSeeds(cluster: Cluster, executionContext: ExecutionContext): Future[Result] = Future {
    val self = cluster.selfAddress
    withConnection { con =>
      // Columns by position: protocol, system, host, port (some databases reserve the name "system").
      val rs = con.prepareStatement("SELECT * FROM cluster_members WHERE ttl > CURRENT_TIMESTAMP").executeQuery()
      val seeds = Iterator.continually(rs).takeWhile(_.next())
        .map(r => Address(r.getString(1), r.getString(2), r.getString(3), r.getInt(4)))
        .filter(a => a.protocol == self.protocol && a.system == self.system)
        .map(Seed).toList
      Data(seeds)
    }
  }(executionContext)
}
