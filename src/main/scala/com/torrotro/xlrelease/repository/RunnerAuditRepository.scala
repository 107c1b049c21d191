/*
 * Records changes to remote runners in a reporting-database table through Spring's JdbcTemplate.
 * The table is set up while the repository is constructed, before any insert or lookup can run.
 * create adds one row per change, and findLatestByRunnerId reads back the newest row for a runner.
 */
package com.torrotro.xlrelease.repository

import java.nio.charset.StandardCharsets.UTF_8
import java.sql.Timestamp
import java.util.Date

import com.torrotro.xlrelease.db.XLReleaseDbInitializer
import com.torrotro.xlrelease.db.sql.SqlBuilder.Dialect
import com.torrotro.xlrelease.domain.runner.RunnerAuditEventType
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Repository

import scala.jdk.CollectionConverters._

/**
 * What happened to the remote runners, as the table RUNNER_AUDITS of the reporting database keeps
 * it (created when missing): a record per change, with who made it, when, and the runner's JSON.
 */
@Repository
class RunnerAuditRepository(@Qualifier("reportingJdbcTemplate") jdbcTemplate: JdbcTemplate,
                            @Qualifier("reportingSqlDialect") dialect: Dialect) {
  import RunnerAuditRepository._

  // Runs in the constructor and hands the initializer the table name and the dialect's CREATE
  // statement.
  new XLReleaseDbInitializer(jdbcTemplate, tables(dialect)).init()

  def create(runnerId: String, eventType: RunnerAuditEventType, changedBy: String, changedAt: Date, contentJson: String): Unit =
    // The JSON is stored as UTF-8 bytes, and the date as a SQL Timestamp with the same
    // milliseconds.
    jdbcTemplate.update(s"INSERT INTO $Table (RUNNER_ID, EVENT_TYPE, CHANGED_BY, CHANGED_AT, CONTENT) VALUES (?, ?, ?, ?, ?)",
      runnerId, eventType.name, changedBy, new Timestamp(changedAt.getTime), contentJson.getBytes(UTF_8))

  def findLatestByRunnerId(runnerId: String): Option[RunnerAuditRecord] =
    // Rows come newest first, and the dialect's limit clause takes the second bound argument, 1,
    // so at most one row is mapped. The result is None when the runner has no rows.
    jdbcTemplate.query(s"SELECT RUNNER_ID, EVENT_TYPE, CHANGED_BY, CHANGED_AT, CONTENT FROM $Table WHERE RUNNER_ID = ? ORDER BY CHANGED_AT DESC ${dialect.limitClause}",
      (rs, _) => RunnerAuditRecord(rs.getString(1), RunnerAuditEventType.valueOf(rs.getString(2)), rs.getString(3), rs.getTimestamp(4),
        new String(rs.getBytes(5), UTF_8)), runnerId, Int.box(1)).asScala.headOption
}

object RunnerAuditRepository {
  val Table = "RUNNER_AUDITS"

  /**
   * The column types for the timestamp and the binary content come from the dialect.
   */
  def tables(dialect: Dialect): Seq[(String, String)] = Seq(Table ->
    s"""CREATE TABLE $Table (RUNNER_ID VARCHAR(1024) NOT NULL, EVENT_TYPE VARCHAR(16) NOT NULL, CHANGED_BY VARCHAR(255),
       |CHANGED_AT ${dialect.timestampType} NOT NULL, CONTENT ${dialect.binaryType})""".stripMargin)
}

case class RunnerAuditRecord(runnerId: String, eventType: RunnerAuditEventType, changedBy: String, changedAt: Date, contentJson: String)
