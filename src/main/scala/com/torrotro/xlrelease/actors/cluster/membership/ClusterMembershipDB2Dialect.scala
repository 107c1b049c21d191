/*
 * Supplies the DB2 pieces of a SQL-backed cluster membership store: the JDBC driver class, DDL for
 * a cluster_members table keyed by protocol, system, host and port, and insert and heartbeat
 * statements that set each row's ttl to the current time plus a number of seconds.
 * createManagementInfra runs on the given ExecutionContext and returns its outcome as a Result.
 */
package com.torrotro.xlrelease.actors.cluster.membership

import java.sql.SQLException

import com.torrotro.xlplatform.hotstandby.DataSourceConfig
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement.{Failure, Result, Success}
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipSQLManagement

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

/**
  * DB2 dialect for the [[ClusterMembershipSQLManagement]].
  *
  * Note: `ttl` has a resolution of seconds.
  */
class ClusterMembershipDB2Dialect(
  clusterMembershipDataSource: DataSourceConfig,
  ttl: FiniteDuration,
  failFast: Boolean = true
) extends ClusterMembershipSQLManagement(clusterMembershipDataSource, ttl, failFast) {

  override def driverName = "com.ibm.db2.jcc.DB2Driver"

  override def createManagementInfra()(implicit executionContext: ExecutionContext): Future[Result] = Future {
    withConnection { con =>
      try {
        con.prepareStatement(
          """
            |CREATE TABLE cluster_members(
            |  protocol VARCHAR(255) NOT NULL,
            |  system VARCHAR(255) NOT NULL,
            |  host VARCHAR(255) NOT NULL,
            |  port INT NOT NULL,
            |  ttl TIMESTAMP NOT NULL,
            |  PRIMARY KEY (protocol, system, host, port)
            |)""".stripMargin).execute()
        // The explicit commit keeps the DDL when the connection is not in auto-commit mode.
        con.commit()
        Success
      } catch {
        // Only error code -601 becomes Success. Any other SQL error becomes a Failure with its
        // code and message. This case must come before the generic Exception case, which would
        // otherwise catch it first.
        case sqlEx: SQLException =>
          // SQL0601N
          if (sqlEx.getErrorCode == -601) Success
          else Failure(s"${sqlEx.getErrorCode} is the SQL error code: ${sqlEx.getMessage}")

        case ex: Exception => Failure(ex.getMessage)
      }
    }
  }

  /**
   * The statement has five placeholders: the four key columns, then seconds to add. For example,
   * binding 30 sets ttl to thirty seconds after the database's current time.
   */
  override def registerSelfSql =
    """
      |INSERT INTO cluster_members(protocol, system, host, port, ttl)
      |VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP + ? SECONDS)""".stripMargin

  /**
   * Matches only on host and port, so it refreshes every row at that address, whatever its
   * protocol and system.
   */
  override def heartbeatSql =
    """UPDATE cluster_members SET ttl = CURRENT_TIMESTAMP + ? SECONDS WHERE host = ? and port = ?"""
}
