/*
 * Supplies the Derby pieces of the SQL membership store: the client driver class, DDL for the
 * cluster_members table, and insert and heartbeat statements that compute ttl with the JDBC
 * TIMESTAMPADD escape. Table creation runs asynchronously and reports a Result. An
 * already-existing table counts as success.
 */
package com.torrotro.xlrelease.actors.cluster.membership

import java.sql.SQLException

import com.torrotro.xlplatform.hotstandby.DataSourceConfig
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement.{Failure, Result, Success}
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipSQLManagement

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

class ClusterMembershipDerbyDialect(
  clusterMembershipDataSource: DataSourceConfig,
  ttl: FiniteDuration,
  failFast: Boolean = true
) extends ClusterMembershipSQLManagement(clusterMembershipDataSource, ttl, failFast) {

  override def driverName: String = "org.apache.derby.jdbc.ClientDriver"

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
        // Commits the DDL so that it persists on a connection that is not in auto-commit mode.
        con.commit()
        Success
      } catch {
        // X0Y32 - table already exists
        case sqlEx: SQLException  =>
          if (sqlEx.getSQLState == "X0Y32") Success
          else Failure(s"${sqlEx.getErrorCode} is the SQL error code: ${sqlEx.getMessage}")

        // Non-SQL exceptions become a Failure holding only their message.
        case ex: Exception => Failure(ex.getMessage)
      }
    }
  }

  /**
   * Placeholder order: protocol, system, host, port, then a seconds count. For example, 45 yields
   * CURRENT_TIMESTAMP plus 45 seconds.
   */
  override def registerSelfSql: String =
    """
      |INSERT INTO cluster_members(protocol, system, host, port, ttl)
      |VALUES (?, ?, ?, ?, {fn TIMESTAMPADD( SQL_TSI_SECOND, ?, CURRENT_TIMESTAMP)})""".stripMargin

  /**
   * The first placeholder is seconds, then host and port. Rows match on host and port only.
   */
  override def heartbeatSql: String =
    """UPDATE cluster_members SET ttl = {fn TIMESTAMPADD( SQL_TSI_SECOND, ?, CURRENT_TIMESTAMP)} WHERE host = ? and port = ?"""
}
