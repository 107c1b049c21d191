/*
 * Supplies the H2 pieces of the SQL membership store: the driver class, DDL for cluster_members,
 * and insert and heartbeat statements that compute ttl with DATEADD. Table creation runs on the
 * given ExecutionContext and wraps any error in a Failure.
 */
package com.torrotro.xlrelease.actors.cluster.membership

import java.sql.SQLException

import com.torrotro.xlplatform.hotstandby.DataSourceConfig
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement.{Failure, Result, Success}
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipSQLManagement

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

class ClusterMembershipH2Dialect(
  clusterMembershipDataSource: DataSourceConfig,
  ttl: FiniteDuration,
  failFast: Boolean = true
) extends ClusterMembershipSQLManagement(clusterMembershipDataSource, ttl, failFast) {

  override def driverName: String = "org.h2.Driver"

  override def createManagementInfra()(implicit executionContext: ExecutionContext): Future[Result] = Future {

    withConnection { con =>
      try {
        // IF NOT EXISTS makes a repeated call succeed without an error, so no error code needs
        // special handling below. TIMESTAMP(8) keeps fractional seconds in ttl.
        con.prepareStatement(
          """
            |CREATE TABLE IF NOT EXISTS cluster_members(
            |  protocol VARCHAR(255) NOT NULL,
            |  system VARCHAR(255) NOT NULL,
            |  host VARCHAR(255) NOT NULL,
            |  port INT NOT NULL,
            |  ttl TIMESTAMP(8) NOT NULL,
            |  PRIMARY KEY (protocol, system, host, port)
            |)""".stripMargin).execute()
        con.commit()
        Success
      } catch {
        // Every SQL error, with no exception, becomes a Failure with its code and message.
        case sqlEx: SQLException =>
          Failure(s"${sqlEx.getErrorCode} is the SQL error code: ${sqlEx.getMessage}")

        case ex: Exception => Failure(ex.getMessage)
      }
    }
  }

  /**
   * Binds protocol, system, host, port and then seconds. For example, 20 stores the current time
   * plus 20 seconds.
   */
  override def registerSelfSql: String =
    """
      |INSERT INTO cluster_members(protocol, system, host, port, ttl)
      |VALUES (?, ?, ?, ?, DATEADD('SECOND', ?, CURRENT_TIMESTAMP))""".stripMargin

  /**
   * Seconds are bound first, then host and port. Protocol and system are not part of the match.
   */
  override def heartbeatSql: String =
    """UPDATE cluster_members SET ttl = DATEADD('SECOND', ?, CURRENT_TIMESTAMP) WHERE host = ? and port = ?"""

}
