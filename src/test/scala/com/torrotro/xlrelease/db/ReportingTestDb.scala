/*
 * Builds named in-memory H2 databases for tests, creates the reporting tables in them through
 * XLReleaseDbInitializer, inserts archived release and tag rows by column position and signs a
 * test user into the security context. withTables chains apply and the initializer, and release
 * depends on the table's column order.
 */
package com.torrotro.xlrelease.db

import java.sql.Timestamp

import com.torrotro.xlrelease.db.ArchivedReleases._
import com.torrotro.xlrelease.db.sql.SqlBuilder.Dialect
import org.joda.time.DateTime
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.DriverManagerDataSource
import org.springframework.security.authentication.TestingAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder

/** An in-memory reporting database for tests, and archived rows to fill it with. */
object ReportingTestDb {

  /**
   * The dialect comes from an H2 in-memory URL, so the SQL it generates fits the databases that
   * apply makes.
   */
  val dialect: Dialect = Dialect.forUrl("jdbc:h2:mem:")

  /** A new empty database. */
  def apply(name: String): JdbcTemplate = new JdbcTemplate(new DriverManagerDataSource(s"jdbc:h2:mem:$name;DB_CLOSE_DELAY=-1"))

  def initializer(db: JdbcTemplate) = new XLReleaseDbInitializer(db, tables(dialect))

  def withTables(name: String): JdbcTemplate = {
    val db = apply(name)
    initializer(db).init()
    db
  }

  def insert(db: JdbcTemplate, table: String, values: Any*): Unit =
    // Adds one placeholder per value, so three values give VALUES (?, ?, ?); the values must
    // follow the table's column order.
    db.update(s"INSERT INTO $table VALUES (${values.map(_ => "?").mkString(", ")})", values.map(_.asInstanceOf[AnyRef]): _*)

  def release(db: JdbcTemplate, id: String, status: String, end: DateTime, duration: Long, tags: String*): Unit = {
    // Fills the columns in order with a small JSON body holding the id, a title, the status, the
    // end time, the duration, two ones, the duration split in halves (10 gives 5 and 5), the
    // month-year of the end date and a trailing null.
    insert(db, REPORT_RELEASES_TABLE_NAME, id, s"""{"id":"$id"}""".getBytes, s"Release $id", status, new Timestamp(end.getMillis), duration,
      1, 1, duration / 2, duration / 2, ArchivedReleasesReports.getMonthYear(end), null)
    tags.foreach(insert(db, REPORT_TAGS_TABLE_NAME, id, _))
  }

  def signIn(name: String, authorities: String*): Unit =
    // The authentication goes into the current thread's security context and stays there for later
    // calls on that thread until it is replaced.
    SecurityContextHolder.getContext.setAuthentication(new TestingAuthenticationToken(name, null, authorities: _*))
}
