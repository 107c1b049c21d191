/*
 * Checks SqlSupportUtilities against a table T of three rows that serves as both the repository
 * and the reporting database. A single SELECT runs and is cut at its row limit, and other
 * statements are refused and leave every row in place. A batch without a signature, or signed by
 * an unrelated key, is rejected. A batch's createdAt must lie between seven days ago and five
 * minutes ahead.
 */
package com.torrotro.xlrelease.support.tools

import java.lang.reflect.InvocationTargetException
import java.nio.charset.StandardCharsets.UTF_8
import java.security.{KeyPairGenerator, Signature}
import java.util.Base64

import com.torrotro.xlrelease.db.ReportingTestDb
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.Test
import org.springframework.jdbc.core.JdbcTemplate
import tools.jackson.databind.{JsonNode, ObjectMapper}

class SqlSupportUtilitiesTest {

  /**
   * JUnit makes a new instance for each test method and the table is created in the constructor,
   * so the identity hash gives each instance its own database.
   */
  private val db = ReportingTestDb(s"support-${System.identityHashCode(this)}")
  db.execute("CREATE TABLE T (N INT)")
  db.execute("INSERT INTO T VALUES (1), (2), (3)")

  private val tools = new SqlSupportUtilities {
    override def repositoryJdbcTemplate: JdbcTemplate = db
    override def reportingJdbcTemplate: JdbcTemplate = db
    override val objectMapper = new ObjectMapper
  }

  private def rows = db.queryForObject("SELECT COUNT(*) FROM T", classOf[Integer])

  @Test
  def runsASelectUpToItsLimit(): Unit =
    assertEquals(2, tools.executeSqlQuery("reporting", "SELECT N FROM T ORDER BY N", 2).size)

  @Test
  def refusesAnythingButOneSelect(): Unit = {
    // A plain DELETE, a SELECT followed by a second statement, and a write wrapped in EXPLAIN
    // ANALYZE.
    Seq("DELETE FROM T", "SELECT N FROM T; DELETE FROM T", "EXPLAIN ANALYZE DELETE FROM T").foreach { sql =>
      assertThrows(classOf[IllegalArgumentException], () => tools.executeSqlQuery("repository", sql, 10))
    }
    assertEquals(3, rows)
  }

  @Test
  def refusesAnUnsignedOrWronglySignedBatch(): Unit = {
    val payload = s"""{"createdAt":${System.currentTimeMillis},"reporting":["DELETE FROM T"]}""".getBytes(UTF_8)
    val b64 = Base64.getEncoder
    val signer = Signature.getInstance("SHA256withRSA")
    // A freshly generated key, so the signature is well formed but cannot verify against the
    // utilities' key.
    signer.initSign(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate)
    signer.update(payload)

    assertTrue(tools.verifyAndExecuteSqlBatch(s"""{"payload":"${b64.encodeToString(payload)}"}""").contains("ERROR: Missing signature"))
    assertTrue(tools.verifyAndExecuteSqlBatch(s"""{"payload":"${b64.encodeToString(payload)}","signature":"${b64.encodeToString(signer.sign())}"}""")
      .contains("ERROR: Invalid signature for SQL batch file"))
    assertEquals(3, rows)
  }

  @Test
  def acceptsABatchFromTheLastSevenDaysUpToFiveMinutesAhead(): Unit = {
    // The check is not public, so it is called by reflection, and its IllegalArgumentException
    // arrives wrapped in InvocationTargetException.
    val validate = classOf[SqlSupportUtilities].getDeclaredMethod("validateCreatedAt", classOf[JsonNode])
    validate.setAccessible(true)
    val day = 24 * 3600 * 1000L
    def check(age: Long) = validate.invoke(tools, tools.objectMapper.readTree(s"""{"createdAt":${System.currentTimeMillis - age}}"""))

    // One minute inside seven days, and four minutes ahead, both pass; seven days plus a minute
    // and six minutes ahead must throw.
    check(7 * day - 60000)
    check(-4 * 60000)
    Seq(7 * day + 60000, -6 * 60000).foreach { age =>
      assertTrue(assertThrows(classOf[InvocationTargetException], () => check(age)).getCause.isInstanceOf[IllegalArgumentException])
    }
  }
}
