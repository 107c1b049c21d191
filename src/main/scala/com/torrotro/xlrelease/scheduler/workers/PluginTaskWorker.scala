/*
 * Runs plugin tasks for the scheduler in two phases: execute turns a PluginTaskJob into a
 * PluginTaskExecutionResult whose Try holds either the plugin's outcome or the thrown error, and
 * processResult then routes that result to the release actor service. Errors go to handleFailure
 * from TaskWorkerFailureLogic, while successful outcomes are finished, failed or saved as partial
 * results depending on their kind.
 */
package com.torrotro.xlrelease.scheduler.workers

import com.torrotro.xlrelease.actors.ReleaseActorService
import com.torrotro.xlrelease.domain.PluginTask
import com.torrotro.xlrelease.domain.tasks.plugin.{DefaultTaskExecutionContext, PluginTaskExecutionRunner, PluginTaskExecutionScope, PluginTaskExtensionResolver, PluginTaskOutcome}
import com.torrotro.xlrelease.scheduler.PluginTaskJob
import com.torrotro.xlrelease.script.TaskSoftReference
import grizzled.slf4j.Logging
import org.springframework.stereotype.Component

import scala.util.{Failure, Success, Try}
import com.torrotro.xlrelease.scheduler.workers.Worker.{ExecuteJob, PluginTaskExecutionResult, ProcessJobResult}

@Component
class PluginTaskWorker(
    val releaseActorService: ReleaseActorService,
    extensionResolver: PluginTaskExtensionResolver,
    executionRunner: PluginTaskExecutionRunner,
    executionScope: PluginTaskExecutionScope
) extends Worker with TaskWorkerFailureLogic with Logging {

  override def execute: ExecuteJob = {
    case PluginTaskJob(taskRef) => doExecute(taskRef)
  }

  private def doExecute(taskRef: TaskSoftReference[PluginTask]): PluginTaskExecutionResult = {
    val task = taskRef.get
    // Failures while resolving the extension or building the context end up in the Try as well,
    // so processResult handles them like any other plugin failure.
    val outcome = Try {
      val extension = extensionResolver.resolve(task.getConfiguration.getType.toString)
      val context = new DefaultTaskExecutionContext(task, task.isSuspended)
      // The extension runs inside executionScope.around, and the runner is given the extension's
      // own class loader together with a thunk that calls execute on the context.
      val result = executionScope.around(task, extension, context)(executionRunner.call(task, extension.getClass.getClassLoader, () => extension.execute(context)))
      // The lambda lets PluginTaskOutcome.from build the results from the context, using the
      // resume delay and await-signal flag it passes in.
      PluginTaskOutcome.from(result, (resumeDelaySeconds, awaitSignal) => context.toResults(resumeDelaySeconds, awaitSignal))
    }
    // Task id and execution id travel with the Try, so processResult can address the task without
    // the soft reference.
    PluginTaskExecutionResult(task.getId, task.getExecutionId, outcome)
  }

  override def processResult: ProcessJobResult = {
    case PluginTaskExecutionResult(taskId, executionId, outcome) => outcome match {
      case Failure(error) => handleFailure(taskId, executionId, error)
      case Success(result) => applyOutcome(taskId, executionId, result)
    }
  }

  private def applyOutcome(taskId: String, executionId: String, outcome: PluginTaskOutcome): Unit = outcome.kind match {
    case PluginTaskOutcome.Kind.COMPLETED =>
      releaseActorService.finishPluginTask(taskId, executionId, outcome.results)

    case PluginTaskOutcome.Kind.FAILED =>
      releaseActorService.failPluginTask(taskId, executionId, outcome.message, outcome.results)

    case PluginTaskOutcome.Kind.SUSPEND_FOR | PluginTaskOutcome.Kind.AWAIT_SIGNAL =>
      // Not completed: only the results gathered so far are saved.
      logger.debug(s"Plugin task $taskId suspended (${outcome.kind})")
      // Unlike the finish and fail calls, executionId is the last argument here.
      releaseActorService.savePluginTaskResults(taskId, outcome.results, executionId)
  }
}
