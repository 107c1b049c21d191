package com.torrotro.xlrelease.scheduler.logs

import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.storage.domain.LogEntry
import com.torrotro.xlrelease.storage.service.LogSizeLimitExceededException
import org.springframework.stereotype.Service

import scala.collection.mutable

/**
 * Stores the logs of task executions chunk by chunk, up to the size limit of the settings
 * (xl.executionLogs.maxSize): the chunk that would pass it is refused and the log is marked cut.
 * What the log holds (last chunk, size) is kept here and written with flushPending.
 */
@Service
class TaskExecutionLogService(repository: TaskExecutionRepository, xlrConfig: XlrConfig) {

  private val pending = mutable.Map[(String, String), TaskExecutionEntry]()

  def log(entry: LogEntry): Unit = synchronized {
    val current = getTaskExecutionEntry(entry.taskId, entry.executionId)
      .getOrElse(TaskExecutionEntry(entry.taskId, entry.executionId, 0, 0, truncated = false))
    if (current.truncated || current.logSize + entry.payload.length > xlrConfig.executionLogs.maxSize) {
      pending((entry.taskId, entry.executionId)) = current.copy(truncated = true)
      throw new LogSizeLimitExceededException(s"The log of task ${entry.taskId} reached ${xlrConfig.executionLogs.maxSize} bytes")
    }
    repository.saveChunk(entry)
    pending((entry.taskId, entry.executionId)) = current.copy(lastChunk = math.max(current.lastChunk, entry.chunk), logSize = current.logSize + entry.payload.length)
  }

  def getTaskExecutionEntry(taskId: String, executionId: String): Option[TaskExecutionEntry] = synchronized {
    pending.get((taskId, executionId)).orElse(repository.read(taskId, executionId))
  }

  def flushPending(taskId: String, executionId: String): Unit = synchronized {
    pending.remove((taskId, executionId)).foreach(repository.save)
  }
}
