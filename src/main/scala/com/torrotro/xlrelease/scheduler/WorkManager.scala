package com.torrotro.xlrelease.scheduler

import com.torrotro.xlrelease.domain.PluginTask
import com.torrotro.xlrelease.events.{EventListener, Subscribe}
import com.torrotro.xlrelease.scheduler.workers.CompositeWorker
import com.torrotro.xlrelease.script.TaskSoftReference
import com.torrotro.xlrelease.service.{ResumePluginTask, TaskService}
import jakarta.annotation.PreDestroy
import org.springframework.stereotype.Component

/**
 * Runs the jobs on its runner threads (started with the server) as their start times come; a
 * suspended plugin task resumes by a job at its resume time.
 */
@Component
@EventListener
class WorkManager(jobQueue: JobQueue, compositeWorker: CompositeWorker, taskService: TaskService) {

  private val runners = Seq.fill(WorkManager.RunnerThreads)(new Runner(jobQueue, compositeWorker))

  private lazy val threads = ExecutorsRegistry.executor("runner", WorkManager.RunnerThreads)

  def start(): Unit = runners.foreach(threads.execute)

  /** Submits the job in place of the waiting ones of its task. */
  def replace(job: Job): Unit = jobQueue.replace(job)

  def cancel(taskId: String): Unit = jobQueue.cancel(taskId)

  def isRunning(taskId: String): Boolean = jobQueue.isRunning(taskId)

  @Subscribe
  def onResumePluginTask(resume: ResumePluginTask): Unit =
    replace(PluginTaskJob(new TaskSoftReference[PluginTask](resume.task, taskService.findById(_).asInstanceOf[PluginTask]), resume.task.getResumeAt.toInstant))

  @PreDestroy
  def stop(): Unit = {
    runners.foreach(_.stop())
    jobQueue.stop()
    threads.shutdownNow()
  }
}

object WorkManager {
  val RunnerThreads = 4
}
