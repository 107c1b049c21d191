/*
 * Runs DatabasesInitializer twice on a fresh test database, inserting a tag row between the runs.
 * It expects every reporting table of the dialect to be empty afterwards, so a repeated upgrade
 * recreates the tables rather than keeping their rows.
 */
package com.torrotro.xlrelease.upgrade.common

import com.torrotro.xlrelease.db.ArchivedReleases._
import com.torrotro.xlrelease.db.ReportingTestDb
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DatabasesInitializerTest {

  @Test
  def createsTheReportingTablesAndRecreatesThemEmpty(): Unit = {
    val db = ReportingTestDb("databases-initializer")
    val upgrade = new DatabasesInitializer(ReportingTestDb.initializer(db))
    upgrade.doUpgrade()
    ReportingTestDb.insert(db, REPORT_TAGS_TABLE_NAME, "Applications/Release1", "web")

    upgrade.doUpgrade()

    tables(ReportingTestDb.dialect).foreach { case (table, _) =>
      assertEquals(0, db.queryForObject(s"SELECT COUNT(*) FROM $table", classOf[Integer]))
    }
  }
}
