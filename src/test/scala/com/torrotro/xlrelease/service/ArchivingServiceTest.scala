/*
 * Archives a completed release, built by the companion object, into a reporting test database,
 * then reads it back through ArchivingService. It checks the tasks in order, the script task with
 * its release and Python script, the end date and title, and the figures and viewer principal
 * stored in the reporting tables. It also checks lookups by id and by name for archived and
 * unknown releases.
 */
package com.torrotro.xlrelease.service

import java.util.Date

import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.xlrelease.db.ArchivedReleases._
import com.torrotro.xlrelease.db.ReportingTestDb
import com.torrotro.xlrelease.domain._
import com.torrotro.xlrelease.domain.status.{PhaseStatus, ReleaseStatus, TaskStatus}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class ArchivingServiceTest {
  import ArchivingServiceTest._

  @Test
  def readsAnArchivedReleaseBackWithItsTasksAndFigures(): Unit = {
    val db = ReportingTestDb.withTables("archiving-service")
    val service = new ArchivingService(db)
    val id = "Applications/Folder1/Release1"
    // End 100 000 ms after the epoch, so Task1 starts at 99 000 and Task2 at 97 000.
    val original = release(id, ReleaseStatus.COMPLETED, new Date(100000))
    val team = new Team
    team.setId(s"$id/Team1")
    team.setPermissions(List("release#view").asJava)
    team.setRoles(List("dev").asJava)
    // The team's role dev is expected to appear in the viewers table as PRINCIPAL.
    original.addTeam(team)

    service.archive(original)

    val archived = service.getRelease(id)
    assertEquals(Seq(s"$id/Phase1/Task1", s"$id/Phase1/Task2"), archived.getAllTasks.asScala.map(_.getId))
    val script = service.getTask(s"$id/Phase1/Task2").asInstanceOf[CustomScriptTask]
    assertEquals(id, script.getRelease.getId)
    assertEquals(s"$id/Phase1/Task2/pythonScript", script.getPythonScript.getId)
    assertEquals((new Date(100000), "Release Release1"), (archived.getEndDate, service.getReleaseTitle(id)))
    // The manual Task1 counts once, and only the script task's 3000 ms counts as automated
    // duration; the join gives one row because one team with one role was added.
    assertEquals(java.util.Map.of("MANUAL_TASKS_COUNT", 1, "AUTOMATED_TASKS_DURATION", 3000L, "PRINCIPAL", "dev"), db.queryForMap(
      s"SELECT MANUAL_TASKS_COUNT, AUTOMATED_TASKS_DURATION, PRINCIPAL FROM $REPORT_RELEASES_TABLE_NAME r JOIN $REPORT_VIEWERS_TABLE_NAME v ON r.RELEASE_ID = v.RELEASE_ID"))

    assertTrue(service.exists(s"$id/Phase1"))
    // Anything under an archived release counts as archived, so the check throws for its task.
    assertThrows(classOf[IllegalStateException], () => service.checkNotArchived(s"$id/Phase1/Task1"))
    assertFalse(service.exists("Applications/Release2"))
    assertThrows(classOf[NotFoundException], () => service.getReleaseTitle("Applications/Release2"))
    assertTrue(service.existsByName("Release1"))
    // Expected false although Release1 differs from Release_ in one character, so the underscore
    // must not act as a LIKE wildcard.
    assertFalse(service.existsByName("Release_"))
  }
}

object ArchivingServiceTest {

  /** A release that ended at the given date, with a manual task and a script task of a second and three seconds. */
  def release(id: String, status: ReleaseStatus, end: Date): Release = {
    val release = new Release
    release.setId(id)
    // The last path segment of the id, e.g. "Release Release1" for Applications/Folder1/Release1.
    release.setTitle(s"Release ${id.split('/').last}")
    release.setStatus(status)
    release.setEndDate(end)
    val phase = new Phase
    phase.setId(s"$id/Phase1")
    phase.setStatus(PhaseStatus.COMPLETED)
    release.addPhase(phase, 0)
    // Each task is paired with its duration in ms, and the index names them Task1 and Task2, so
    // the CustomScriptTask is second in the phase and is fetched by index 1 below.
    Seq(new Task -> 1000, new CustomScriptTask -> 3000).zipWithIndex.foreach { case ((task, duration), index) =>
      task.setId(s"$id/Phase1/Task${index + 1}")
      task.setStatus(TaskStatus.COMPLETED)
      task.setStartDate(new Date(end.getTime - duration))
      task.setEndDate(end)
      task.setContainer(phase)
      phase.getTasks.add(task)
    }
    val script = new PythonScript
    script.setId(s"$id/Phase1/Task2/pythonScript")
    phase.getTasks.get(1).asInstanceOf[CustomScriptTask].setPythonScript(script)
    release
  }
}
