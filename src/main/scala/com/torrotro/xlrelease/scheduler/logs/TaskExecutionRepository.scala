/*
 * Keeps the logs of task executions in two tables of the reporting database: one row per task and
 * execution with its running totals, and one row per accepted chunk. TaskExecutionLogService calls
 * saveChunk for each chunk it accepts, read when it holds no pending totals for an execution, and
 * save when it flushes them. The constructor prepares the tables from the statements in the
 * companion, so they are in place before any of these calls.
 */
package com.torrotro.xlrelease.scheduler.logs

import java.sql.Timestamp
import java.time.Instant

import com.torrotro.xlrelease.db.XLReleaseDbInitializer
import com.torrotro.xlrelease.db.sql.SqlBuilder.Dialect
import com.torrotro.xlrelease.storage.domain.LogEntry
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.stereotype.Repository

import scala.jdk.CollectionConverters._

/**
 * The logs of task executions in the reporting database: a row per execution, and its chunks.
 * The tables are created when missing.
 */
@Repository
class TaskExecutionRepository(@Qualifier("reportingJdbcTemplate") jdbcTemplate: JdbcTemplate,
                              @Qualifier("reportingSqlDialect") dialect: Dialect) {
  import TaskExecutionRepository._

  // Runs while the bean is constructed, so the tables are prepared before the first read or write.
  new XLReleaseDbInitializer(jdbcTemplate, tables(dialect)).init()

  def read(taskId: String, executionId: String): Option[TaskExecutionEntry] =
    // The task and execution ids come from the arguments, not the row. headOption gives None when
    // the execution has no row yet; if several rows match, only the first is used.
    jdbcTemplate.query(s"SELECT LAST_CHUNK, LOG_SIZE, TRUNCATED FROM $ExecutionsTable WHERE TASK_ID = ? AND EXECUTION_ID = ?",
      (rs, _) => TaskExecutionEntry(taskId, executionId, rs.getInt(1), rs.getLong(2), rs.getBoolean(3)), taskId, executionId).asScala.headOption

  def save(entry: TaskExecutionEntry): Unit = {
    // The values are ordered so that one sequence fits both statements below: the three totals,
    // then the two key columns, matching the UPDATE's SET and WHERE placeholders and the INSERT's
    // column list.
    val values = Seq(Int.box(entry.lastChunk), Long.box(entry.logSize), Boolean.box(entry.truncated), entry.taskId, entry.executionId)
    // An update count of 0 means the execution has no row yet, as on its first flush, so the row
    // is inserted instead.
    if (jdbcTemplate.update(s"UPDATE $ExecutionsTable SET LAST_CHUNK = ?, LOG_SIZE = ?, TRUNCATED = ? WHERE TASK_ID = ? AND EXECUTION_ID = ?", values: _*) == 0) {
      jdbcTemplate.update(s"INSERT INTO $ExecutionsTable (LAST_CHUNK, LOG_SIZE, TRUNCATED, TASK_ID, EXECUTION_ID) VALUES (?, ?, ?, ?, ?)", values: _*)
    }
  }

  def saveChunk(entry: LogEntry): Unit =
    // Instant.parse expects ISO-8601 instant text and throws on anything else, and then no chunk
    // row is written. The ints are boxed to pass as JDBC parameters.
    jdbcTemplate.update(s"INSERT INTO $LogsTable (TASK_ID, EXECUTION_ID, JOB_ID, CHUNK, LAST_MODIFIED, PAYLOAD) VALUES (?, ?, ?, ?, ?, ?)",
      entry.taskId, entry.executionId, Int.box(entry.jobId), Int.box(entry.chunk), Timestamp.from(Instant.parse(entry.lastModifiedDate)), entry.payload)
}

object TaskExecutionRepository {
  val ExecutionsTable = "TASK_EXECUTIONS"
  val LogsTable = "TASK_EXECUTION_LOGS"

  /**
   * Pairs of table name and CREATE statement. The logs table takes its timestamp and binary column
   * types from the dialect, since those types differ between databases.
   */
  def tables(dialect: Dialect): Seq[(String, String)] = Seq(
    ExecutionsTable -> s"CREATE TABLE $ExecutionsTable (TASK_ID VARCHAR(1024) NOT NULL, EXECUTION_ID VARCHAR(255) NOT NULL, LAST_CHUNK INT, LOG_SIZE BIGINT, TRUNCATED BOOLEAN)",
    LogsTable -> s"""CREATE TABLE $LogsTable (TASK_ID VARCHAR(1024) NOT NULL, EXECUTION_ID VARCHAR(255) NOT NULL, JOB_ID INT, CHUNK INT,
                    |LAST_MODIFIED ${dialect.timestampType}, PAYLOAD ${dialect.binaryType})""".stripMargin)
}
