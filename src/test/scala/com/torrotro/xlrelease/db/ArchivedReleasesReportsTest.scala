/*
 * Fills an H2 reporting database with four archived releases and checks the archived-release
 * reports against them. It covers monthly counts and average durations over a range, an empty
 * result for a range without releases, a range cut inside its first and last months, and the
 * completed-release figures once some releases carry an origin template.
 */
package com.torrotro.xlrelease.db

import com.torrotro.deployit.security.{PermissionEnforcer, RoleService}
import com.torrotro.xlrelease.db.ArchivedReleases._
import com.torrotro.xlrelease.reports.CompletedReleases
import com.torrotro.xlrelease.views.TimeFrame.RANGE
import com.torrotro.xlrelease.views.converters.UserViewConverter
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ArchivedReleasesReportsTest {

  @Test
  def groupsByMonthWithGapsAsZeroAndEmptyEdgesLeftOut(): Unit = {
    val db = ReportingTestDb.withTables("months")
    ReportingTestDb.release(db, "R1", "COMPLETED", new DateTime(2024, 2, 10, 12, 0), 10)
    ReportingTestDb.release(db, "R2", "COMPLETED", new DateTime(2024, 2, 20, 12, 0), 20)
    ReportingTestDb.release(db, "R3", "ABORTED", new DateTime(2024, 3, 5, 12, 0), 99)
    ReportingTestDb.release(db, "R4", "COMPLETED", new DateTime(2024, 4, 5, 12, 0), 30)
    // The reports are built with a PermissionEnforcer and RoleService, so an admin is put in the
    // security context before querying.
    ReportingTestDb.signIn("admin", "ROLE_ADMIN")
    val dialect = ReportingTestDb.dialect
    val tasks = new ArchivedTasksReports(db, dialect, new PermissionEnforcer, new RoleService, new UserViewConverter(org.mockito.Mockito.mock(classOf[com.torrotro.xlrelease.service.UserInfoResolver])))
    val reports = new ArchivedReleasesReports(db, dialect, new PermissionEnforcer, new RoleService, tasks)
    val (from, to) = (new DateTime(2024, 1, 1, 0, 0).toDate, new DateTime(2024, 6, 30, 0, 0).toDate)

    val counts = reports.getNumberOfReleaseByMonth(RANGE, Nil, from, to).asScala
    // February holds the completed R1 and R2, which gives 2; March holds only the ABORTED R3, so
    // it shows as 0 because it lies between months with releases; January, May and June have no
    // rows and are left out.
    assertEquals(Seq("February" -> 2f, "March" -> 0f, "April" -> 1f), counts.map(p => p.name -> p.y))
    // x is the month number; February averages (10 + 20) / 2 = 15, March is 0 and April has R4's
    // 30.
    assertEquals(Seq(2f -> 15f, 3f -> 0f, 4f -> 30f), reports.getReleaseDuration(RANGE, Nil, from, to).asScala.map(p => p.x -> p.y))
    assertTrue(reports.getNumberOfReleaseByMonth(RANGE, Nil, new DateTime(2022, 1, 1, 0, 0).toDate, new DateTime(2022, 6, 1, 0, 0).toDate).isEmpty)
    // From February 15, only R2 falls in February; the end on April 6 still takes in R4, which
    // ended on April 5.
    assertEquals(Seq("February" -> 1f, "March" -> 0f, "April" -> 1f), reports.getNumberOfReleaseByMonth(RANGE, Nil,
      new DateTime(2024, 2, 15, 0, 0).toDate, new DateTime(2024, 4, 6, 0, 0).toDate).asScala.map(p => p.name -> p.y), "up to the end's month")

    // Gives R1, R2 and R3 an origin template; R3 is aborted, so of the three completed releases
    // R1, R2 and R4, only R1 and R2 carry one.
    db.update(s"UPDATE $REPORT_RELEASES_TABLE_NAME SET $REPORT_RELEASES_ORIGIN_TEMPLATE_ID = 'Applications/Release1' WHERE $REPORT_RELEASES_ID_COLUMN <> 'R4'")
    assertEquals(CompletedReleases(3, 2), reports.getCompletedReleases(RANGE, Nil, from, to))
  }
}
