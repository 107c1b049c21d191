package com.torrotro.xlrelease.scheduler.workers

import com.torrotro.xlrelease.actors.ReleaseActorService
import com.torrotro.xlrelease.user.User
import org.slf4j.LoggerFactory

/**
 * A run of a task that broke fails the task, with what broke it as the comment.
 */
trait TaskWorkerFailureLogic {

  def releaseActorService: ReleaseActorService

  def handleFailure(taskId: String, executionId: String, error: Throwable): Unit = {
    LoggerFactory.getLogger(classOf[TaskWorkerFailureLogic]).warn(s"The run of task $taskId failed", error)
    releaseActorService.failTaskWithRetry(taskId, Option(error.getMessage).getOrElse(error.getClass.getName), User.SYSTEM, None, executionId)
  }
}
