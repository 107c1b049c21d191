package com.torrotro.xlrelease.scheduler.workers

import com.torrotro.xlrelease.domain.tasks.plugin.PluginTaskOutcome
import com.torrotro.xlrelease.scheduler.Job

import scala.util.Try

/**
 * Runs the jobs it takes (execute), then handles what the run gave (processResult).
 */
trait Worker {
  def execute: Worker.ExecuteJob

  def processResult: Worker.ProcessJobResult
}

object Worker {
  /** What the run of a job gives back to its worker. */
  trait JobResult

  type ExecuteJob = PartialFunction[Job, JobResult]

  type ProcessJobResult = PartialFunction[JobResult, Unit]

  case class PluginTaskExecutionResult(taskId: String, executionId: String, outcome: Try[PluginTaskOutcome]) extends JobResult
}
