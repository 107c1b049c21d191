/*
 * Stand-in for the platform's Oracle dialect of the cluster membership, which cannot be had.
 */
package com.torrotro.xlplatform.hotstandby.membership

import java.sql.SQLException

import com.torrotro.xlplatform.hotstandby.DataSourceConfig
import com.torrotro.xlplatform.hotstandby.membership.ClusterMembershipManagement.{Failure, Result, Success}

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}

class ClusterMembershipOracleDialect(dataSource: DataSourceConfig, ttl: FiniteDuration, failFast: Boolean = true)
  extends ClusterMembershipSQLManagement(dataSource, ttl, failFast) {

  override def driverName: String = "oracle.jdbc.OracleDriver"

  override def createManagementInfra()(implicit executionContext: ExecutionContext): Future[Result] = Future {
    withConnection { con =>
      try {
        con.prepareStatement(
          """CREATE TABLE cluster_members(
            |  protocol VARCHAR2(255) NOT NULL,
            |  system VARCHAR2(255) NOT NULL,
            |  host VARCHAR2(255) NOT NULL,
            |  port NUMBER(10) NOT NULL,
            |  ttl TIMESTAMP NOT NULL,
            |  PRIMARY KEY (protocol, system, host, port)
            |)""".stripMargin).execute()
        Success
      } catch {
        // ORA-00955: the table exists already.
        case e: SQLException => if (e.getErrorCode == 955) Success else Failure(e.getMessage)
      }
    }
  }

  override def registerSelfSql: String =
    """INSERT INTO cluster_members(protocol, system, host, port, ttl)
      |VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP + NUMTODSINTERVAL(?, 'SECOND'))""".stripMargin

  override def heartbeatSql: String =
    "UPDATE cluster_members SET ttl = CURRENT_TIMESTAMP + NUMTODSINTERVAL(?, 'SECOND') WHERE host = ? and port = ?"
}
