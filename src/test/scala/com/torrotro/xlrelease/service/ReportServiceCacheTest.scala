/*
 * Fills a reporting test database with three archived releases, their tasks and one viewer row,
 * then wires ReportService over the archived reports with real permission classes and a mocked
 * user profile source. It queries the service through ReportServiceCache for a range covering
 * 2024. As admin it checks durations, people involved, completed counts by tag and the longest
 * tasks, and that a repeated query returns the same object. As a holder of only ROLE_dev it
 * expects to see only the release that role views.
 */
package com.torrotro.xlrelease.service

import com.torrotro.deployit.security.{PermissionEnforcer, RoleService}
import com.torrotro.xlrelease.db.ArchivedReleases._
import com.torrotro.xlrelease.db.ReportingTestDb._
import com.torrotro.xlrelease.db.{ArchivedPhasesReports, ArchivedReleasesReports, ArchivedTasksReports, ReportingTestDb}
import com.torrotro.xlrelease.events.XLReleaseEventBus
import com.torrotro.xlrelease.repository.UserProfiles
import com.torrotro.xlrelease.security.SessionService
import com.torrotro.xlrelease.userdata.UserDataProvider
import com.torrotro.xlrelease.reports.{AverageAndLongestReleaseDuration, UserParticipation}
import com.torrotro.xlrelease.views.TimeFrame.RANGE
import com.torrotro.xlrelease.views.UserView
import com.torrotro.xlrelease.views.converters.UserViewConverter
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.{assertEquals, assertSame}
import org.junit.jupiter.api.Test
import org.mockito.Mockito.mock

import scala.jdk.CollectionConverters._

class ReportServiceCacheTest {

  @Test
  def reportsArchivedReleasesOfTheTimeFrameTagsAndUserFromTheCache(): Unit = {
    val db = withTables("report-cache")
    // R1 and R2 fall in 2024 and R3 in 2023, outside the queried range.
    release(db, "R1", "COMPLETED", new DateTime(2024, 2, 10, 12, 0), 100, "Web")
    release(db, "R2", "COMPLETED", new DateTime(2024, 3, 5, 12, 0), 300, "db")
    release(db, "R3", "COMPLETED", new DateTime(2023, 6, 1, 12, 0), 1000, "web")
    insert(db, REPORT_VIEWERS_TABLE_NAME, "R1", "dev")
    insert(db, REPORT_TASKS_TABLE_NAME, "R1", "Build", "Release R1", "Phase", "alice", "Team", "ScriptTask", "COMPLETED", true, 10)
    insert(db, REPORT_TASKS_TABLE_NAME, "R1", "Check", "Release R1", "Phase", "bob", "Team", "Task", "COMPLETED", false, 30)
    insert(db, REPORT_TASKS_TABLE_NAME, "R2", "Ship", "Release R2", "Phase", "alice", "Team", "Task", "COMPLETED", false, 50)
    insert(db, REPORT_TASKS_TABLE_NAME, "R2", "Deploy", "Release R2", "Phase", null, "Team", "Task", "COMPLETED", false, 20)
    val (enforcer, roles, dialect) = (new PermissionEnforcer, new RoleService, ReportingTestDb.dialect)
    val tasks = new ArchivedTasksReports(db, dialect, enforcer, roles, new UserViewConverter(new UserInfoResolver(new UserProfilesService(mock(classOf[UserDataProvider]), mock(classOf[UserProfiles]), null, mock(classOf[SessionService]), mock(classOf[XLReleaseEventBus])))))
    val cache = new ReportServiceCache(new ReportService(new ArchivedReleasesReports(db, dialect, enforcer, roles, tasks),
      new ArchivedPhasesReports(db, dialect, enforcer, roles), tasks))
    val (from, to) = (new DateTime(2024, 1, 1, 0, 0).toDate, new DateTime(2024, 12, 31, 0, 0).toDate)
    def completed(tags: String*) = cache.getCompletedReleases(RANGE, tags.asJava, from, to).completed

    signIn("admin", "ROLE_ADMIN")
    // The average is (100 + 300) / 2 = 200 and the longest is 300; R3's 1000 lies outside the
    // range.
    assertEquals(AverageAndLongestReleaseDuration(200, 300), cache.getAverageAndLongestReleaseDuration(RANGE, Nil.asJava, from, to))
    // alice has 10 + 50 = 60 over two tasks, bob 30 over one, and the ownerless Deploy task 20
    // under a null user, ordered by total time.
    assertEquals(Seq(UserParticipation(new UserView("alice", null), 60, 2), UserParticipation(new UserView("bob", null), 30, 1),
      UserParticipation(new UserView(null, null), 20, 1)),
      cache.getTopPeopleMostInvolved(RANGE, Nil.asJava, from, to).asScala)
    // WEB finds R1's tag Web regardless of case, while R3's web is out of range.
    assertEquals(1, completed("WEB"))
    // Ordered by duration: Ship 50, Check 30, Deploy 20, Build 10.
    assertEquals(Seq("alice", "bob", null, "alice"), cache.getTopLongestTasks(RANGE, Nil.asJava, from, to).asScala.map(_.owner.username))
    // Equal arguments returning the same instance shows the second call is answered from the
    // cache.
    assertSame(cache.getTopLongestTasks(RANGE, Nil.asJava, from, to), cache.getTopLongestTasks(RANGE, Nil.asJava, from, to))
    signIn("carol", "ROLE_dev")
    // carol's role dev is a viewer only of R1, so one completed release is counted.
    assertEquals(1, completed())
  }
}
