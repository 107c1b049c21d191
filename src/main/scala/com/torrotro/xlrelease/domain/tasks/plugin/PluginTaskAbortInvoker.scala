package com.torrotro.xlrelease.domain.tasks.plugin

import java.time.Duration
import java.util.concurrent.{ExecutorService, ScheduledExecutorService}
import com.torrotro.xlrelease.scheduler.logs.{TaskExecutionLogService, TaskExecutionRepository}
import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.domain.PluginTask
import com.torrotro.xlrelease.domain.utils.ReleaseCloneHelper
import com.torrotro.xlrelease.osgi.api.tasks.{SecretRegistry, TaskExecutorExtension}
import com.torrotro.xlrelease.script.EncryptionHelper
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

/**
  * Abort side of the plugin-task lifecycle.
  *
  * Builds a plugin task context bound to the aborted step's execution, runs the plugin's
  * [[TaskExecutorExtension.onAbort]] on the auxiliary executor, and then best-effort flushes/closes that
  * context's resources.
  *
  * The caller decides whether a task gets `onAbort`; [[abortIfSuspended]] only acts on a suspended task
  * whose runnable is no longer alive (`jobRunning = false`).
  */
@Component
class PluginTaskAbortInvoker(
    extensionResolver: PluginTaskExtensionResolver,
    @Qualifier("auxiliary") auxiliaryExecutor: ExecutorService,
    taskExecutionLogService: TaskExecutionLogService,
    taskExecutionRepository: TaskExecutionRepository,
    xlrConfig: XlrConfig,
    @Qualifier("log-flush-executor") logFlushExecutor: ScheduledExecutorService) {

  private val logger = LoggerFactory.getLogger(classOf[PluginTaskAbortInvoker])

  /**
    * Only run `onAbort` (on a clone) for a task that is suspended and whose runnable is no longer alive
    * (`jobRunning == false`). A still-running or non-suspended task is left untouched.
    */
  def abortIfSuspended(task: PluginTask, jobRunning: Boolean): Unit = {
    // The clone is taken here, on the caller's thread, before `abort` hands it to the auxiliary
    // executor.
    if (task.isSuspended() && !jobRunning) abort(ReleaseCloneHelper.clone(task))
  }

  /** Run the plugin's `onAbort` for the aborted step's [[task]], off the caller's thread. */
  def abort(task: PluginTask): Unit = {
    // A null task is still submitted. It is rejected with a warning on the auxiliary thread, so
    // the caller never throws here.
    val executionId = if (task == null) null else task.getExecutionId
    auxiliaryExecutor.execute(() => abortOnAuxiliaryThread(task, executionId))
  }

  protected[plugin] def abortOnAuxiliaryThread(task: PluginTask, executionId: String): Unit = {
    // Any missing piece means `onAbort` is skipped with a warning and not an exception, because
    // nothing up the executor thread would handle it.
    if (task == null || executionId == null || task.getConfiguration == null || task.getConfiguration.getType == null) {
      logger.warn("Could not invoke plugin onAbort because task configuration type is unavailable")
      return
    }
    // A task of an unknown type has no plugin to resolve. The log names its stored `originalType`
    // property instead.
    if (task.isUnknown()) {
      logger.warn("Could not invoke plugin onAbort for task '{}' and execution '{}': plugin task type '{}' is not available",
        task.getId, executionId, (task.getConfiguration.getProperty("originalType"): AnyRef))
      return
    }
    val extension =
      try extensionResolver.resolve(task.getConfiguration.getType.toString)
      catch {
        // Only the not-resolvable case is swallowed. Any other resolver failure propagates out of
        // the executor task.
        case e: PluginTaskExtensionResolver.PluginTaskExtensionNotResolvableException =>
          logger.warn("Could not resolve plugin extension for aborted task '{}' and execution '{}': {}",
            task.getId, executionId, e.getMessage)
          return
      }
    val (context, sink) = buildContext(task, executionId)
    runOnAbort(task.getId, executionId, extension, context, sink)
  }

  /**
    * Build a decrypted clone of the task in an abort-mode [[DefaultTaskExecutionContext]] bound to
    * [[executionId]], logging to a [[PluginTaskLogSink]] that continues after the execution's last stored chunk.
    */
  protected[plugin] def buildContext(task: PluginTask, executionId: String): (DefaultTaskExecutionContext, PluginTaskLogSink) = {
    val decryptedTask = ReleaseCloneHelper.clone(task)
    // The release and the task are both decrypted before the context is built, so `onAbort` sees
    // decrypted values.
    EncryptionHelper.decrypt(decryptedTask.getRelease)
    EncryptionHelper.decrypt(decryptedTask)
    val context = new DefaultTaskExecutionContext(decryptedTask, true)
    // If there is no stored execution, or its `lastChunk` is null, the sink starts at chunk 0.
    val initialChunk = taskExecutionRepository.read(decryptedTask.getId, executionId).flatMap(e => Option(e.lastChunk)).getOrElse(0)
    val sink = new PluginTaskLogSink(taskExecutionLogService, decryptedTask.getId, executionId, decryptedTask.getFailuresCount,
      initialChunk, Duration.ofMillis(xlrConfig.durations_scriptOutputPollingInterval.toMillis),
      logFlushExecutor)
    context.setLogSink(sink)
    (context, sink)
  }

  /**
    * Invoke the plugin's `onAbort` with the extension's classloader as TCCL and the context's [[SecretRegistry]]
    * installed, then flush/close the context's resources and the sink — each cleanup step warn-and-continue.
    */
  protected[plugin] def runOnAbort(taskId: String, executionId: String, extension: TaskExecutorExtension,
                                   context: DefaultTaskExecutionContext, sink: PluginTaskLogSink): Unit = {
    context.markAborted()
    // The previous registry and TCCL are captured before anything changes, so the `finally` block
    // can put them back.
    val previousSecrets = SecretRegistry.install(context.secretRegistry)
    val previousClassLoader = Thread.currentThread().getContextClassLoader
    Thread.currentThread().setContextClassLoader(extension.getClass.getClassLoader)
    try {
      try extension.onAbort(context)
      catch {
        case e: Throwable =>
          // Catching `InterruptedException` leaves the interrupt flag cleared, so it is set again
          // for the pool thread. Only the exception class is logged.
          if (e.isInstanceOf[InterruptedException]) Thread.currentThread().interrupt()
          logger.warn("Plugin task extension's onAbort threw {} for execution '{}'", e.getClass.getName, executionId)
      }
    } finally {
      // Outputs are closed before the sink is flushed, and pending metadata is flushed after that.
      // TCCL and secrets are restored last, so the earlier steps still run under the plugin's
      // classloader and registry.
      cleanupStep(executionId, "close outputs") { context.closeOutputs() }
      cleanupStep(executionId, "close log sink") { sink.flushAndClose() }
      cleanupStep(executionId, "flush metadata") { taskExecutionLogService.flushPending(taskId, executionId) }
      cleanupStep(executionId, "restore classloader") { Thread.currentThread().setContextClassLoader(previousClassLoader) }
      cleanupStep(executionId, "restore secrets") { SecretRegistry.restore(previousSecrets) }
    }
  }

  /**
   * `action` is by-name, so it is evaluated inside the `try`. One failing step is logged by class
   * name only and never skips the later steps.
   */
  private def cleanupStep(executionId: String, step: String)(action: => Unit): Unit =
    try action catch {
      case e: Throwable => logger.warn("Plugin onAbort cleanup step '{}' failed for execution '{}': {}", step, executionId, e.getClass.getName)
    }
}
