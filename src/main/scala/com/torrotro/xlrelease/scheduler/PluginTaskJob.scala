/*
 * Scheduler job for a plugin task held through a soft reference; the companion factories build the
 * job and schedule it, either after a delay or at a fixed instant, before returning it.
 */
package com.torrotro.xlrelease.scheduler

import com.torrotro.xlrelease.domain.PluginTask
import com.torrotro.xlrelease.scheduler.JobType.PLUGIN_TASK
import com.torrotro.xlrelease.script.TaskSoftReference

import java.time.Instant
import scala.concurrent.duration.FiniteDuration

case class PluginTaskJob(taskRef: TaskSoftReference[PluginTask]) extends TaskJob[PluginTask] {
  override val jobType: JobType = PLUGIN_TASK
}

object PluginTaskJob {
  def apply(taskRef: TaskSoftReference[PluginTask], delay: FiniteDuration): PluginTaskJob = {
    val job = new PluginTaskJob(taskRef)
    // Scheduling happens here, so callers always receive an already scheduled job.
    job.schedule(delay)
    job
  }

  def apply(taskRef: TaskSoftReference[PluginTask], startTime: Instant): PluginTaskJob = {
    val job = new PluginTaskJob(taskRef)
    job.schedule(startTime)
    job
  }
}
