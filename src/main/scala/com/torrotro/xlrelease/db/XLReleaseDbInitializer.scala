package com.torrotro.xlrelease.db

import java.sql.Connection

import grizzled.slf4j.Logging
import org.springframework.jdbc.core.{ConnectionCallback, JdbcTemplate}

/**
 * Creates and drops the tables of one database, given as (name, CREATE statement) in the order of
 * creation. Whether a table exists is read from the database's metadata, in the connection's own
 * catalog and schema, so the same statements serve databases that lack IF [NOT] EXISTS.
 */
class XLReleaseDbInitializer(jdbcTemplate: JdbcTemplate, tables: Seq[(String, String)]) extends Logging {

  /** Creates the tables that are missing. */
  def init(): Unit = tables.foreach { case (name, create) =>
    if (!exists(name)) {
      logger.info(s"Creating table $name")
      jdbcTemplate.execute(create)
    }
  }

  /** Drops the tables that exist, in the reverse order of creation. */
  def dropMyTables(): Unit = tables.reverse.foreach { case (name, _) =>
    if (exists(name)) {
      logger.info(s"Dropping table $name")
      jdbcTemplate.execute(s"DROP TABLE $name")
    }
  }

  private def exists(table: String): Boolean = jdbcTemplate.execute(new ConnectionCallback[Boolean] {
    override def doInConnection(connection: Connection): Boolean = {
      val metaData = connection.getMetaData
      // The database keeps an unquoted name in upper case (H2, Derby) or lower case (PostgreSQL).
      Seq(table.toUpperCase, table.toLowerCase).exists { name =>
        val rs = metaData.getTables(connection.getCatalog, connection.getSchema, name, Array("TABLE"))
        try rs.next() finally rs.close()
      }
    }
  })
}
