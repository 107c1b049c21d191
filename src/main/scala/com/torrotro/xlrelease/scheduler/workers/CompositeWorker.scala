package com.torrotro.xlrelease.scheduler.workers

import com.torrotro.xlrelease.scheduler.{FailJob, Job, JobQueue, TaskJob}
import grizzled.slf4j.Logging
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * Runs a job by the worker that takes it and hands it the result. When the run of a task's job
 * breaks, a FailJob follows, which fails the task through that worker's failure logic.
 */
@Component
class CompositeWorker(workers: java.util.List[Worker], jobQueue: JobQueue) extends Logging {

  def execute(job: Job): Unit = job match {
    case FailJob(failed, error) => workerFor(failed) match {
      case Some(worker: TaskWorkerFailureLogic) => worker.handleFailure(failed.taskId, failed.executionId, error)
      case _ => logger.error(s"Task ${failed.taskId} is left as it is after its run broke", error)
    }
    case _ => workerFor(job) match {
      case Some(worker) => Try(worker.execute(job)) match {
        case Success(result) => worker.processResult(result)
        case Failure(error) => job match {
          case taskJob: TaskJob[_] => jobQueue.submit(FailJob(taskJob, error))
          case _ => throw error
        }
      }
      case None => logger.error(s"No worker runs the job $job")
    }
  }

  private def workerFor(job: Job): Option[Worker] = workers.asScala.find(_.execute.isDefinedAt(job))
}
