package com.torrotro.xlrelease.domain.tasks.plugin

import com.torrotro.xlrelease.domain.PluginTask
import com.torrotro.xlrelease.domain.events.TaskAbortedEvent
import com.torrotro.xlrelease.events.{EventListener, Subscribe}
import com.torrotro.xlrelease.scheduler.WorkManager
import org.springframework.stereotype.Component

/**
 * An aborted plugin task runs no more: its waiting job (a resume) is dropped, and its plugin's
 * onAbort is called on the run in progress (PluginTaskAbortRegistry) or, for a suspended task,
 * with the execution's log (PluginTaskAbortInvoker). PluginTaskAbortNotifier tells the plugin too.
 */
@Component
@EventListener
class PluginTaskAbortHandler(workManager: WorkManager, abortRegistry: PluginTaskAbortRegistry, abortInvoker: PluginTaskAbortInvoker) {

  @Subscribe
  def onTaskAborted(event: TaskAbortedEvent): Unit = event.task match {
    case task: PluginTask =>
      workManager.cancel(task.getId)
      if (!abortRegistry.abort(task.getExecutionId)) abortInvoker.abortIfSuspended(task, workManager.isRunning(task.getId))
    case _ =>
  }
}
