/*
 * Worker loop that takes jobs from the queue, hands each to the composite worker and reports
 * completion back to the queue. It runs until a stop job arrives, the queue reports it is stopped,
 * or the thread is interrupted. Other exceptions are logged and the loop continues.
 */
package com.torrotro.xlrelease.scheduler

import java.util.concurrent.atomic.AtomicBoolean
import com.torrotro.xlrelease.scheduler.workers.CompositeWorker
import grizzled.slf4j.Logging

class Runner(jobQueue: JobQueue, compositeWorker: CompositeWorker) extends Runnable with Logging {

  // Options: false: Stopped, true: Running
  private val isRunning = new AtomicBoolean(true)

  def stop() {
    isRunning.set(false)
    // Enqueueing a stop job lets a thread waiting in get see the stop.
    jobQueue.submit(StopWorkerThread())
  }

  override def run(): Unit = {
    while (isRunning.get()) {
      try {
        val job = jobQueue.get()
        job match {
          case StopWorkerThread() =>
            logger.debug(s"Thread is stopped because stop job was received")
            isRunning.set(false)
          // The wrapped job is the one marked finished. Exceptions here reach the outer catch, not
          // the task-specific log.
          case fj: FailJob =>
            val failedJob = fj.job
            try {
              compositeWorker.execute(job)
            } finally {
              jobQueue.finish(failedJob)
            }

          case j: TaskJob[_] =>
            try {
              compositeWorker.execute(j)
            } catch {
              case ex: Exception =>
                logger.error(s"Unhandled exception while executing ${j.jobType} ${j.id} of task ${j.taskId}. Please report a defect.", ex)
            } finally {
              jobQueue.finish(j)
            }
        }
      } catch {
        case ignore: JobQueueStopped =>
          logger.info(s"Thread is being stopped because job queue is stopped")
          isRunning.set(false)
        case e: InterruptedException =>
          logger.info(s"Thread is being terminated by a shutdown")
          isRunning.set(false)
        case ex: Exception =>
          logger.error("Unhandled exception", ex)
      }
    }
  }
}
