/*
 * Stand-in for the platform's PostgreSQL dialect of the cluster membership, which cannot be had.
 */
package com.torrotro.xlplatform.hotstandby.membership

import com.torrotro.xlplatform.hotstandby.DataSourceConfig
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement.{Result, Success}

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

class ClusterMembershipPostgreSQLDialect(dataSource: DataSourceConfig, ttl: FiniteDuration, failFast: Boolean = true)
  extends ClusterMembershipSQLManagement(dataSource, ttl, failFast) {

  override def driverName: String = "org.postgresql.Driver"

  override def createManagementInfra()(implicit executionContext: ExecutionContext): Future[Result] = Future {
    withConnection { con =>
      con.prepareStatement(
        """CREATE TABLE IF NOT EXISTS cluster_members(
          |  protocol VARCHAR(255) NOT NULL,
          |  system VARCHAR(255) NOT NULL,
          |  host VARCHAR(255) NOT NULL,
          |  port INT NOT NULL,
          |  ttl TIMESTAMP NOT NULL,
          |  PRIMARY KEY (protocol, system, host, port)
          |)""".stripMargin).execute()
      con.commit()
      Success
    }
  }

  override def registerSelfSql: String =
    """INSERT INTO cluster_members(protocol, system, host, port, ttl)
      |VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP + make_interval(secs => ?))""".stripMargin

  override def heartbeatSql: String =
    "UPDATE cluster_members SET ttl = CURRENT_TIMESTAMP + make_interval(secs => ?) WHERE host = ? and port = ?"
}
