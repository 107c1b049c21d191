/*
 * Runs administrator SQL against a repository database and a reporting database, in two ways: as a
 * signed batch or as a limited read-only console query. A batch is JSON holding a base64 payload
 * and an RSA signature. The payload is checked against the embedded public key, its createdAt is
 * bounded, and its repository and reporting command lists are run in that order. Each statement's
 * outcome, with query rows as CSV, goes into one plain-text report. The console path checks the
 * query text, caps the row limit and queries through a fresh JdbcTemplate on the chosen data
 * source.
 */
package com.torrotro.xlrelease.support.tools

import com.torrotro.xlrelease.user.User
import grizzled.slf4j.Logging
import org.springframework.jdbc.core.{JdbcTemplate, StatementCallback}
import org.springframework.jdbc.support.JdbcUtils
import tools.jackson.databind.{JsonNode, ObjectMapper}

import java.nio.charset.StandardCharsets
import java.security.spec.X509EncodedKeySpec
import java.security.{KeyFactory, PublicKey, Signature}
import java.sql.{ResultSet, Statement}
import java.time.Instant
import java.util.Base64
import java.util.concurrent.TimeUnit
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

/**
 * Utilities for SQL batch execution with signature verification.
 * This trait provides logic for executing SQL commands across multiple databases
 * and generating comprehensive CSV reports.
 */
trait SqlSupportUtilities extends Logging {
  /**
   * Supplied by the class that mixes this in; repository batch commands and console queries for
   * "repository" run here.
   */
  def repositoryJdbcTemplate: JdbcTemplate

  /**
   * Runs the batch's reporting commands and console queries for "reporting".
   */
  def reportingJdbcTemplate: JdbcTemplate

  /**
   * Parses both the outer batch JSON and the decoded payload JSON.
   */
  def objectMapper: ObjectMapper

  // SQL Batch Signature Verification
  private val SQL_BATCH_SIGNATURE_ALGORITHM = "SHA256withRSA"
  private val SQL_BATCH_PUBLIC_KEY_ALGORITHM = "RSA"
  /**
   * Together with the next value, a payload is accepted from 7 days before the server clock up to
   * 5 minutes after it.
   */
  private val SQL_BATCH_MAX_AGE_MILLIS = TimeUnit.DAYS.toMillis(7)
  private val SQL_BATCH_FUTURE_SKEW_MILLIS = TimeUnit.MINUTES.toMillis(5)
  /**
   * Applied per batch statement through setMaxRows, so larger results are cut off at this count
   * without an error.
   */
  private val SQL_BATCH_MAX_ROWS = 10000
  private val SQL_BATCH_QUERY_TIMEOUT_SECONDS = 600
  /**
   * Upper bound for the console row limit; larger requested limits are lowered to it by
   * normalizeRowLimit.
   */
  private val SQL_CONSOLE_MAX_ROWS = 1000
  /**
   * Base64 body of an X.509 public key with no header lines; loadPublicKey removes the margin
   * newlines before decoding.
   */
  private val SQL_BATCH_PUBLIC_KEY_PEM =
    """MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAs6DlvfdcEIuTtMIAus5i
      |Y1u61P+2e8vtEO1XEGBOLPfp3S26p28FokGVxFWmCnoex6CwY4nSFQU5RvifZlJm
      |cdGBw74ZMZM9R0brkb/jCwQ4rcrr1HJ4kfIgvoqcUDvC/J66Hv0h96yM0NBrtyjz
      |WywvPRdIELa4sYYhWggphfuiAEIWql+JjE4kXVMaZL8YRRiDeR1v5IIo17DbzlmF
      |MdYK6F30zSzBWzbHNSN26PKkUsT8PZdG0c8kAVlUyW7nV9b0F0AyY9Qh3BmcOkQb
      |RGzjJdzJU0/p7A/JfNaYp6fC3pJ2W+vA4pm6OW/S8LMLXoDY0HZQ8nTXTr8kUvbW
      |i3+O3VtPelw51DbTkAPwzU5/gJMMfjz2RESJeJAYvVZB4/VZMNWIUd5cNj5mQpU2
      |JSXn/EyExpXCXyU5WqyLgIkN/sSBrNPVdfY/ijP0Yv3L9U4aVV/21HCctfxzYUWh
      |InjJ3tHw80azskQkH+uUYZNH4kxpP8BtjCb6qMiUJYYRAgMBAAE=""".stripMargin

  /**
   * Lazy, so the key is first decoded inside verifySignature's try block, and a decoding failure
   * there yields a rejected signature.
   */
  private lazy val sqlBatchPublicKey: PublicKey = loadPublicKey(SQL_BATCH_PUBLIC_KEY_PEM)

  /**
   * Verifies the signature of a SQL batch file and executes it if valid.
   *
   * @param jsonContent JSON string with payload and signature
   * @return Report string
   */
  def verifyAndExecuteSqlBatch(jsonContent: String): String = {
    val reportBuilder = new StringBuilder
    reportBuilder.append("SQL Batch Execution Report\n")
    reportBuilder.append("==========================\n\n")

    // Any failure in this block is written to the report as an ERROR line and the report is still
    // returned; commands that ran before the failure are not undone.
    try {
      val tree = objectMapper.readTree(jsonContent)
      val payloadNode = Option(tree.get("payload")).getOrElse(throw new IllegalArgumentException("Missing payload"))
      val signatureNode = Option(tree.get("signature")).getOrElse(throw new IllegalArgumentException("Missing signature"))

      // Assuming payload is Base64 encoded string in the JSON
      val payloadB64 = payloadNode.asText()
      val signatureB64 = signatureNode.asText()

      // The signature covers the decoded payload bytes, not the base64 text; malformed base64
      // throws here and lands in the catch below.
      val payloadBytes = Base64.getDecoder.decode(payloadB64)

      // Verify signature
      if (!verifySignature(payloadBytes, signatureB64)) {
        throw new SecurityException("Invalid signature for SQL batch file")
      }

      // The payload is parsed only after verification, so createdAt and both command lists are
      // covered by the signature.
      val payloadJson = new String(payloadBytes, StandardCharsets.UTF_8)
      val payload = objectMapper.readTree(payloadJson)
      val createdAt = validateCreatedAt(payload)
      val caller = getAuthenticatedUsername
      val repositoryCommands =
        // A missing key gives an empty list; each array element is taken as a string.
        if (payload.has("repository")) payload.get("repository").asArray().elements().asScala.map(_.asString).toList
        else List.empty[String]
      val reportingCommands =
        if (payload.has("reporting")) payload.get("reporting").asArray().elements().asScala.map(_.asString).toList
        else List.empty[String]

      // A payload with neither list, or with two empty lists, is rejected before anything runs.
      if (repositoryCommands.isEmpty && reportingCommands.isEmpty) {
        throw new IllegalArgumentException("No SQL commands provided in batch payload")
      }

      // Each command is indented four spaces so it nests inside the bracketed blocks of the log
      // message.
      val repoBlock = repositoryCommands.map("    " + _).mkString("\n")
      val reportBlock = reportingCommands.map("    " + _).mkString("\n")
      logger.info(
        s"""SQL batch accepted
           |  caller=$caller
           |  createdAt=$createdAt
           |  repositoryCommands=[
           |$repoBlock
           |  ]
           |  reportingCommands=[
           |$reportBlock
           |  ]""".stripMargin)

      // Repository commands run before reporting commands, and each database is entered only when
      // it has commands.
      if (repositoryCommands.nonEmpty) {
        executeBatchForDb("Repository", repositoryJdbcTemplate, repositoryCommands, reportBuilder)
      }
      if (reportingCommands.nonEmpty) {
        executeBatchForDb("Reporting", reportingJdbcTemplate, reportingCommands, reportBuilder)
      }

    } catch {
      case e: Exception =>
        logger.error(s"Error processing SQL batch file calledBy=$getAuthenticatedUsername message=${e.getMessage}", e)
        reportBuilder.append(s"ERROR: ${e.getMessage}\n")
    }

    reportBuilder.toString()
  }

  /**
   * Writes a header underlined to its own length, such as "Database: Repository" (20 characters)
   * over 20 dashes, then one block per command.
   */
  private def executeBatchForDb(dbName: String, jdbcTemplate: JdbcTemplate, commands: List[String], report: StringBuilder): Unit = {
    report.append(s"Database: $dbName\n")
    report.append("-" * (10 + dbName.length) + "\n")

    // Each command has its own try, so a failing command is reported and the following commands
    // still run.
    commands.zipWithIndex.foreach { case (sql, index) =>
      report.append(s"Command #${index + 1}: $sql\n")
      try {
        val startTime = System.currentTimeMillis()
        val executionResult = executeStatement(jdbcTemplate, sql)
        // Includes reading every row, since executeStatement materialises the result before
        // returning.
        val duration = System.currentTimeMillis() - startTime

        executionResult.resultRows match {
          case Some(rows) =>
            report.append(s"Result: ${rows.size} rows returned\n")
            report.append(s"Duration: ${duration}ms\n")
            logger.info(
              s"""SQL batch command db=$dbName index=${index + 1} sql="$sql" type=QUERY rows=${rows.size} duration=${duration}ms status=success""")

            if (rows.nonEmpty) {
              // The CSV header is written only when there is at least one row, so an empty query
              // result shows just its count.
              report.append(s"${executionResult.columns.mkString(",")}\n")
              rows.foreach { row =>
                // A column missing from the row map becomes an empty cell.
                val line = executionResult.columns.map(col => toCsvCell(row.getOrElse(col, null))).mkString(",")
                report.append(s"$line\n")
              }
            }
          case None =>
            // A statement that reports no update count is shown as 0 rows affected.
            val rowsAffected = executionResult.updateCount.getOrElse(0)
            report.append(s"Result: $rowsAffected rows affected\n")
            report.append(s"Duration: ${duration}ms\n")
            logger.info(
              s"""SQL batch command db=$dbName index=${index + 1} sql="$sql" type=MUTATE rows=$rowsAffected duration=${duration}ms status=success""")
        }
      } catch {
        case e: Exception =>
          logger.warn(s"""SQL batch command db=$dbName index=${index + 1} status=failed message="${e.getMessage}"""")
          report.append(s"ERROR: ${e.getMessage}\n")
      }
      report.append("\n")
    }
    report.append("\n")
  }

  /**
   * Holds resultRows and columns for a query; for other statements resultRows is None and
   * updateCount holds the count when the driver gives one.
   */
  private case class StatementExecutionResult(resultRows: Option[List[Map[String, AnyRef]]], columns: List[String], updateCount: Option[Int])

  /**
   * StatementCallback lets JdbcTemplate obtain and release the connection and statement; the row
   * cap and timeout are set on each new statement.
   */
  private def executeStatement(jdbcTemplate: JdbcTemplate, sql: String): StatementExecutionResult = {
    jdbcTemplate.execute(new StatementCallback[StatementExecutionResult] {
      override def doInStatement(statement: Statement): StatementExecutionResult = {
        statement.setMaxRows(SQL_BATCH_MAX_ROWS)
        statement.setQueryTimeout(SQL_BATCH_QUERY_TIMEOUT_SECONDS)

        // Only the first result is examined; true means that result is a ResultSet.
        val hasResultSet = statement.execute(sql)
        if (hasResultSet) {
          val resultSet = statement.getResultSet
          try {
            val metadata = resultSet.getMetaData
            val columnCount = metadata.getColumnCount
            val columns = (1 to columnCount).map(metadata.getColumnLabel).toList
            val rows = resultSetRows(resultSet, columns)
            StatementExecutionResult(resultRows = Some(rows), columns = columns, updateCount = None)
          } finally {
            // Runs even if reading rows throws, so the result set is always closed.
            JdbcUtils.closeResultSet(resultSet)
          }
        } else {
          val count = statement.getUpdateCount
          // A count of -1 means there is no update count, which becomes None.
          val normalizedCount = if (count >= 0) Some(count) else None
          StatementExecutionResult(resultRows = None, columns = Nil, updateCount = normalizedCount)
        }
      }
    })
  }

  /**
   * Reads values by column label. With two columns both labelled ID, both lookups return the first
   * one's value and the map keeps one key, so the CSV prints that value twice.
   */
  private def resultSetRows(resultSet: ResultSet, columns: List[String]): List[Map[String, AnyRef]] = {
    val rows = ListBuffer.empty[Map[String, AnyRef]]

    while (resultSet.next()) {
      val row = columns.map(column => column -> resultSet.getObject(column)).toMap
      rows += row
    }

    rows.toList
  }

  /**
   * Every failure, including bad base64 or key problems, is logged and reported as false, which
   * the caller turns into a SecurityException.
   */
  private def verifySignature(data: Array[Byte], signatureB64: String): Boolean = {
    try {
      val signatureBytes = Base64.getDecoder.decode(signatureB64)
      val verifier = Signature.getInstance(SQL_BATCH_SIGNATURE_ALGORITHM)
      verifier.initVerify(sqlBatchPublicKey)
      verifier.update(data)
      verifier.verify(signatureBytes)
    } catch {
      case e: Exception =>
        logger.error("Error verifying signature", e)
        false
    }
  }

  /**
   * Quotes a value containing a comma, quote or newline and doubles its quotes; for example a"b,c
   * becomes "a""b,c".
   */
  private def toCsvCell(value: Any): String = {
    if (value == null) {
      return ""
    }

    val str = value.toString
    if (str.contains(",") || str.contains("\"") || str.contains("\n")) {
      "\"" + str.replace("\"", "\"\"") + "\""
    } else {
      str
    }
  }

  private def loadPublicKey(pem: String): PublicKey = {
    val normalizedPem = pem.replaceAll("\\s", "")
    val keyBytes = Base64.getDecoder.decode(normalizedPem)
    val keySpec = new X509EncodedKeySpec(keyBytes)
    val keyFactory = KeyFactory.getInstance(SQL_BATCH_PUBLIC_KEY_ALGORITHM)
    keyFactory.generatePublic(keySpec)
  }

  /**
   * With now at 1,000,000,000, a createdAt of 1,000,300,001 is more than 300,000 ms ahead and is
   * rejected. A createdAt exactly 7 days old is still accepted, because the age test is strict.
   */
  private def validateCreatedAt(payload: JsonNode): Long = {
    val createdAtNode = Option(payload.get("createdAt")).getOrElse(throw new IllegalArgumentException("Missing createdAt in payload"))
    if (!createdAtNode.canConvertToLong) {
      throw new IllegalArgumentException("createdAt must be epoch milliseconds")
    }

    val createdAt = createdAtNode.asLong()
    val now = Instant.now().toEpochMilli
    if (createdAt > now + SQL_BATCH_FUTURE_SKEW_MILLIS) {
      throw new IllegalArgumentException("createdAt is too far in the future")
    }
    if (now - createdAt > SQL_BATCH_MAX_AGE_MILLIS) {
      throw new IllegalArgumentException("Payload is older than 7 days")
    }
    createdAt
  }

  /**
   * A limit of 5000 becomes 1000 and a limit of 50 stays 50; zero or a negative limit throws.
   */
  private def normalizeRowLimit(limit: Int): Int = {
    if (limit <= 0) {
      throw new IllegalArgumentException("limit must be greater than 0")
    }
    math.min(limit, SQL_CONSOLE_MAX_ROWS)
  }

  /**
   * Returns "unknown" when the name is null or blank, so log lines always carry a caller.
   */
  private def getAuthenticatedUsername: String = {
    val name = User.AUTHENTICATED_USER.getName()
    if (name == null || name.trim.isEmpty) "unknown" else name
  }

  /**
   * All checks are textual on the trimmed, uppercased query; the word INTO anywhere, even inside a
   * string literal, causes rejection.
   */
  private[tools] def validateReadOnlyQuery(query: String): Unit = {
    val cleanQuery = query.trim
    val upperQuery = cleanQuery.toUpperCase

    if (!upperQuery.startsWith("SELECT") && !upperQuery.startsWith("EXPLAIN")) {
      throw new IllegalArgumentException("Only SELECT and EXPLAIN statements are allowed")
    }

    if ("""\bINTO\b""".r.findFirstIn(upperQuery).isDefined) {
      throw new IllegalArgumentException("SELECT INTO statements are not allowed")
    }

    // EXPLAIN ANALYZE runs the statement that it explains, so that one must not change data.
    if (upperQuery.startsWith("EXPLAIN") && """\bANALY[SZ]E\b""".r.findFirstIn(upperQuery).isDefined &&
      """\b(INSERT|UPDATE|DELETE|MERGE)\b""".r.findFirstIn(upperQuery).isDefined) {
      throw new IllegalArgumentException("EXPLAIN ANALYZE of a statement that changes data is not allowed")
    }

    // The -1 keeps trailing empty parts, so "SELECT 1;" passes (tail is empty) while "SELECT 1;
    // SELECT 2" is rejected.
    val parts = cleanQuery.split(";", -1)
    if (parts.length > 1) {
      val tail = parts.drop(1).mkString("").trim
      if (tail.nonEmpty) {
        throw new IllegalArgumentException("Multiple statements are not allowed")
      }
    }
  }

  /**
   * The database name must match exactly in lowercase; the query is validated before any template
   * or connection is used.
   */
  def executeSqlQuery(database: String, query: String, limit: Int): java.util.List[java.util.Map[String, Object]] = {
    val template = database match {
      case "reporting" => reportingJdbcTemplate
      case "repository" => repositoryJdbcTemplate
      case _ => throw new IllegalArgumentException(s"Unknown database: $database")
    }

    validateReadOnlyQuery(query)

    val maxRows = normalizeRowLimit(limit)
    // Create a copy of the template to avoid changing the global settings
    val executionTemplate = new JdbcTemplate(template.getDataSource)
    executionTemplate.setMaxRows(maxRows)
    executionTemplate.setQueryTimeout(120) // Shorter timeout for interactive console

    // Returns one map of column label to value per row, with at most maxRows rows.
    executionTemplate.queryForList(query)
  }
}
