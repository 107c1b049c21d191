/*
 * Wires a file-backed repository, an H2 database for audits, an event bus carrying
 * RunnerAuditEventHandler, and Configurations on top of them. It creates a remote runner, updates
 * it without change, updates its capacity, and deletes it as admin. Then it reads RUNNER_AUDITS
 * and expects exactly three records: create with capacity 2, update with 3 and delete with 3, with
 * none for the unchanged update.
 */
package com.torrotro.xlrelease.scheduler.events.handlers

import java.nio.file.Path

import com.torrotro.deployit.repository.internal.FileRepositoryService
import com.torrotro.xlrelease.db.ReportingTestDb
import com.torrotro.xlrelease.domain.runner.RemoteJobRunner
import com.torrotro.xlrelease.events.XLReleaseEventBus
import com.torrotro.xlrelease.repository.{Configurations, JobRunnerRepository, RunnerAuditRepository}
import com.torrotro.xlrelease.service.CiIdService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import scala.jdk.CollectionConverters._

class RunnerAuditEventHandlerTest {

  @TempDir var dir: Path = _

  private def runner(capacity: Int): RemoteJobRunner = {
    val runner = new RemoteJobRunner
    runner.setProperty("runnerName", "one")
    runner.setProperty("capacity", capacity)
    // As /configurations gives it, without the properties that the request leaves out.
    runner.setProperty("metadata", null)
    runner
  }

  @Test
  def creatingChangingAndDeletingARemoteRunnerLeaveAuditRecordsButAnUpdateWithoutChangeNone(): Unit = {
    val repository = new FileRepositoryService(dir.resolve("repository.json").toFile)
    val db = ReportingTestDb("audits")
    val bus = new XLReleaseEventBus
    bus.register(new RunnerAuditEventHandler(new RunnerAuditRepository(db, ReportingTestDb.dialect), new JobRunnerRepository(repository)))
    val configurations = new Configurations(repository, new CiIdService(repository), bus)
    // The signed-in name becomes each record's CHANGED_BY.
    ReportingTestDb.signIn("admin")

    val id = configurations.create(runner(2)).getId
    configurations.updateWith(id, runner(2))
    configurations.updateWith(id, runner(3))
    configurations.delete(id)
    val records = db.queryForList("SELECT EVENT_TYPE, CHANGED_BY, CONTENT FROM RUNNER_AUDITS").asScala.map { row =>
      // The regex keeps only the capacity number of the JSON content, so a payload holding
      // "capacity":3 yields "3"; content that does not match is left whole.
      s"${row.get("EVENT_TYPE")} ${row.get("CHANGED_BY")} capacity ${new String(row.get("CONTENT").asInstanceOf[Array[Byte]]).replaceAll(".*\"capacity\":(\\d+).*", "$1")}"
    }
    assertEquals(Set("CREATE admin capacity 2", "UPDATE admin capacity 3", "DELETE admin capacity 3"), records.toSet)
    // The size check adds what the set comparison misses: no duplicate record, and none from the
    // unchanged update.
    assertEquals(3, records.size)
  }
}
