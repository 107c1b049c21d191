package com.torrotro.xlrelease.scheduler

import java.time.Instant
import java.util.concurrent.atomic.AtomicLong

import com.torrotro.xlrelease.domain.Task
import com.torrotro.xlrelease.script.TaskSoftReference

import scala.concurrent.duration.FiniteDuration

/**
 * Work for the runner threads, which take it from the job queue once its start time has come (at
 * once, unless it is scheduled).
 */
trait Job {
  val id: Long = Job.ids.incrementAndGet()

  @volatile private var start: Instant = Instant.now

  def startTime: Instant = start

  def schedule(delay: FiniteDuration): Unit = start = Instant.now.plusMillis(delay.toMillis)

  def schedule(startTime: Instant): Unit = start = startTime
}

object Job {
  private val ids = new AtomicLong
}

/** A run of a task, of the execution that the task had when the job was made. */
trait TaskJob[T <: Task] extends Job {
  def taskRef: TaskSoftReference[T]

  def jobType: JobType

  def taskId: String = taskRef.taskId

  val executionId: String = taskRef.get().getExecutionId
}

sealed trait JobType

object JobType {
  case object PLUGIN_TASK extends JobType
}

/** Ends the runner thread that takes it. */
case class StopWorkerThread() extends Job

/** The run of the job broke (its worker threw): its task fails with the error. */
case class FailJob(job: TaskJob[_ <: Task], error: Throwable) extends Job

/** The queue gives no more jobs. */
class JobQueueStopped extends Exception("The job queue is stopped")
