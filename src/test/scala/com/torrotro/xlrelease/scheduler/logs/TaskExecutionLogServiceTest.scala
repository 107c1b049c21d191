/*
 * Checks TaskExecutionLogService's size limit with maxSize set to 20 bytes. A 15-byte chunk is
 * accepted, while 6 more bytes would make 21 and are refused. After that even 1 byte is refused,
 * though 16 would fit. Nothing reaches the repository until flushPending, which stores an entry
 * with 1 and 15, matching the one accepted 15-byte chunk, marked as truncated.
 */
package com.torrotro.xlrelease.scheduler.logs

import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.db.ReportingTestDb
import com.torrotro.xlrelease.storage.domain.LogEntry
import com.torrotro.xlrelease.storage.service.LogSizeLimitExceededException
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class TaskExecutionLogServiceTest {

  @Test
  def theLogIsCutAtItsSizeLimitAndWhatItHoldsIsWrittenOnFlush(): Unit = {
    val repository = new TaskExecutionRepository(ReportingTestDb("logs"), ReportingTestDb.dialect)
    // The limit is layered over the shared root config, so every other setting keeps its usual
    // value.
    val config = new XlrConfig(ConfigFactory.parseString("xl.executionLogs.maxSize = 20").withFallback(XlrConfig.getInstance().rootConfig))
    val service = new TaskExecutionLogService(repository, config)
    def chunk(n: Int, bytes: Int) = LogEntry("Task1", "E1", 0, n, "2026-01-01T00:00:00Z", Array.fill(bytes)('x'.toByte), None)

    service.log(chunk(1, 15))
    assertThrows(classOf[LogSizeLimitExceededException], () => service.log(chunk(2, 6)))
    assertThrows(classOf[LogSizeLimitExceededException], () => service.log(chunk(3, 1)))
    assertEquals(None, repository.read("Task1", "E1"))
    service.flushPending("Task1", "E1")
    assertEquals(Some(TaskExecutionEntry("Task1", "E1", 1, 15, truncated = true)), repository.read("Task1", "E1"))
  }
}
