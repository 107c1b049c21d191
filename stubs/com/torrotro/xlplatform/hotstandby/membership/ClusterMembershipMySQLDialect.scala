/*
 * Stand-in for the platform's MySQL dialect of the cluster membership, which cannot be had (also
 * for MariaDB reached by a jdbc:mysql URL).
 */
package com.torrotro.xlplatform.hotstandby.membership

import com.torrotro.xlplatform.hotstandby.DataSourceConfig
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement.{Result, Success}

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

class ClusterMembershipMySQLDialect(dataSource: DataSourceConfig, ttl: FiniteDuration, failFast: Boolean = true)
  extends ClusterMembershipSQLManagement(dataSource, ttl, failFast) {

  override def driverName: String = "com.mysql.cj.jdbc.Driver"

  // MySQL 8 reserves the word system, hence the quotes.
  override def createManagementInfra()(implicit executionContext: ExecutionContext): Future[Result] = Future {
    withConnection { con =>
      con.prepareStatement(
        """CREATE TABLE IF NOT EXISTS cluster_members(
          |  protocol VARCHAR(255) NOT NULL,
          |  `system` VARCHAR(255) NOT NULL,
          |  host VARCHAR(255) NOT NULL,
          |  port INT NOT NULL,
          |  ttl DATETIME NOT NULL,
          |  PRIMARY KEY (protocol, `system`, host, port)
          |)""".stripMargin).execute()
      con.commit()
      Success
    }
  }

  override def registerSelfSql: String =
    """INSERT INTO cluster_members(protocol, `system`, host, port, ttl)
      |VALUES (?, ?, ?, ?, TIMESTAMPADD(SECOND, ?, CURRENT_TIMESTAMP))""".stripMargin

  override def heartbeatSql: String =
    "UPDATE cluster_members SET ttl = TIMESTAMPADD(SECOND, ?, CURRENT_TIMESTAMP) WHERE host = ? and port = ?"
}
