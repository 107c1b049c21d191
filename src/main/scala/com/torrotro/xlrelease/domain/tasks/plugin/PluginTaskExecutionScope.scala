package com.torrotro.xlrelease.domain.tasks.plugin

import java.time.Duration
import java.util.concurrent.ScheduledExecutorService

import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.domain.PluginTask
import com.torrotro.xlrelease.osgi.api.tasks.TaskExecutorExtension
import com.torrotro.xlrelease.scheduler.logs.{TaskExecutionLogService, TaskExecutionRepository}
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

/**
 * What surrounds a run of a plugin task's extension: its log goes through a PluginTaskLogSink
 * into the log of the task's execution, after the chunks stored before; while it runs, an abort
 * reaches it through the abort registry.
 */
@Component
class PluginTaskExecutionScope(abortRegistry: PluginTaskAbortRegistry,
                               taskExecutionLogService: TaskExecutionLogService,
                               taskExecutionRepository: TaskExecutionRepository,
                               xlrConfig: XlrConfig,
                               @Qualifier("log-flush-executor") logFlushExecutor: ScheduledExecutorService) {

  def around[T](task: PluginTask, extension: TaskExecutorExtension, context: DefaultTaskExecutionContext)(run: => T): T = {
    val executionId = task.getExecutionId
    val initialChunk = taskExecutionRepository.read(task.getId, executionId).map(_.lastChunk).getOrElse(0)
    val sink = new PluginTaskLogSink(taskExecutionLogService, task.getId, executionId, task.getFailuresCount, initialChunk,
      Duration.ofMillis(xlrConfig.durations_scriptOutputPollingInterval.toMillis), logFlushExecutor)
    context.setLogSink(sink)
    abortRegistry.register(executionId, context, extension)
    try run finally {
      abortRegistry.unregister(executionId)
      context.closeOutputs()
      sink.flushAndClose()
      taskExecutionLogService.flushPending(task.getId, executionId)
    }
  }
}
