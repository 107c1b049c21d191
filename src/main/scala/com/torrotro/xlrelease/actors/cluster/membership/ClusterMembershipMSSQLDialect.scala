/*
 * Supplies the SQL Server pieces of the SQL membership store: the driver class, guarded DDL for
 * cluster_members, and insert and heartbeat statements that use DATEADD in seconds.
 */
package com.torrotro.xlrelease.actors.cluster.membership

import com.torrotro.xlplatform.hotstandby.DataSourceConfig
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement.{Result, Success}
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipSQLManagement

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

class ClusterMembershipMSSQLDialect(
  clusterMembershipDataSource: DataSourceConfig,
  ttl: FiniteDuration,
  failFast: Boolean = true
) extends ClusterMembershipSQLManagement(clusterMembershipDataSource, ttl, failFast) {

  override def driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver"

  override def createManagementInfra()(implicit executionContext: ExecutionContext): Future[Result] = Future {
    withConnection { con =>
      // The sysobjects check on user tables skips creation when the table already exists. Here
      // host is NVARCHAR and ttl is DATETIME, unlike in the other dialects.
      con.prepareStatement(
        """
          |IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='cluster_members' and xtype='U')
          |   CREATE TABLE cluster_members(
          |     protocol VARCHAR(255) NOT NULL,
          |     system VARCHAR(255) NOT NULL,
          |     host NVARCHAR(255) NOT NULL,
          |     port INT NOT NULL,
          |     ttl DATETIME NOT NULL,
          |     PRIMARY KEY (protocol, system, host, port)
          |   )""".stripMargin).execute()
      // Unlike the other dialects, there is no catch here. A thrown exception fails the returned
      // Future instead of producing a Failure.
      con.commit()
      Success
    }
  }

  /**
   * Five placeholders: the four key columns and then seconds. For example, 60 stores a ttl one
   * minute after the current time.
   */
  override def registerSelfSql =
    """
      |INSERT INTO cluster_members(protocol, system, host, port, ttl)
      |VALUES (?, ?, ?, ?, DATEADD(second, ?, CURRENT_TIMESTAMP))""".stripMargin

  /**
   * Binds seconds, then host and port. Every row for that host and port is refreshed.
   */
  override def heartbeatSql: String =
    """UPDATE cluster_members SET ttl = DATEADD(second, ?, CURRENT_TIMESTAMP) WHERE host = ? and port = ?"""
}
