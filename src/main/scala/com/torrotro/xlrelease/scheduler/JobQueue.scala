package com.torrotro.xlrelease.scheduler

import java.time.{Duration, Instant}
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import org.springframework.stereotype.Component

import scala.collection.mutable

/**
 * The jobs that wait for their start time, given out in the order of it, and the tasks whose jobs
 * run. A task has one waiting job at most when its jobs are submitted with replace.
 */
@Component
class JobQueue {

  private val lock = new ReentrantLock
  private val changed = lock.newCondition()
  private val waiting = mutable.ArrayBuffer[Job]()
  private val running = mutable.Set[String]()
  private var stopped = false

  private def locked[A](body: => A): A = {
    lock.lock()
    try body finally lock.unlock()
  }

  def submit(job: Job): Unit = locked {
    waiting += job
    changed.signalAll()
  }

  /** Submits the job in place of the waiting ones of its task. */
  def replace(job: Job): Unit = locked {
    job match {
      case taskJob: TaskJob[_] => cancel(taskJob.taskId)
      case _ =>
    }
    submit(job)
  }

  /** Drops the waiting jobs of the task. */
  def cancel(taskId: String): Unit = locked {
    waiting.filterInPlace {
      case taskJob: TaskJob[_] => taskJob.taskId != taskId
      case _ => true
    }
  }

  /** The next job whose start time has come, once there is one. */
  @throws[InterruptedException]
  @throws[JobQueueStopped]
  def get(): Job = locked {
    var next: Option[Job] = None
    while (next.isEmpty) {
      if (stopped) throw new JobQueueStopped
      val now = Instant.now
      waiting.minByOption(_.startTime) match {
        case Some(job) if !job.startTime.isAfter(now) => next = Some(job)
        case Some(job) => changed.await(Duration.between(now, job.startTime).toNanos, TimeUnit.NANOSECONDS)
        case None => changed.await()
      }
    }
    val job = next.get
    waiting.remove(waiting.indexWhere(_ eq job))
    job match {
      case taskJob: TaskJob[_] => running += taskJob.taskId
      case _ =>
    }
    job
  }

  /** The job's run is over. */
  def finish(job: Job): Unit = locked {
    job match {
      case taskJob: TaskJob[_] => running -= taskJob.taskId
      case _ =>
    }
  }

  def isRunning(taskId: String): Boolean = locked(running.contains(taskId))

  def stop(): Unit = locked {
    stopped = true
    changed.signalAll()
  }
}
