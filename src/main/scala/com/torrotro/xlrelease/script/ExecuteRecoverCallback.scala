/*
 * Handles the end of a task's failure-handler script. Depending on the task's recover operation
 * and its stored status, it saves the script results, fails the task, or skips it through the
 * release actor service. recover wraps the chosen callback so that an exception from it fails the
 * task instead, with a sanitized message. Skipping first checks every subtask for locked or
 * unassigned tasks and fails the task if any are found. Groups are skipped by recursing into their
 * subtasks in an order that depends on whether the group is sequential or parallel.
 */
package com.torrotro.xlrelease.script

import com.torrotro.deployit.ServerConfiguration
import com.torrotro.deployit.plumbing.id.IdType
import com.torrotro.xlrelease.actors.ReleaseActorService
import com.torrotro.xlrelease.domain._
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp
import com.torrotro.xlrelease.domain.status.TaskStatus
import com.torrotro.xlrelease.repository.TaskRepository
import com.torrotro.xlrelease.script.DefaultScriptService.ScriptTaskResults
import com.torrotro.xlrelease.user.User
import grizzled.slf4j.Logging

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Recover callback, chosen by the task recover operation
 * - nop only saves the script results
 * - skip mark task as skipped
 * - fail set task on fail
 */
trait ExecuteRecoverCallback extends Logging {

  def exec: ReleaseActorService
  def taskRepo: TaskRepository
  def serverConfiguration: ServerConfiguration

  /**
   * Builds the task's view link from the server URL and the converted view id; reason embeds it in
   * a markdown-style link.
   */
  private[script] def taskUrl(task: Task) = s"${serverConfiguration.getServerUrl}#/tasks/${IdType.DOMAIN.convertToViewId(task.getId)}?showDetails=true"

  private def sanitizeServerPath(message: String) =
    // Replaces each occurrence of the server's working directory with a placeholder so messages do
    // not show that path; null passes through unchanged.
    if (message == null) null else message.replace(System.getProperty("user.dir"), "{ServerWorkingDirectory}")

  private def reason(action: String, task: Task) = s"$action by failure handler on task [${task.getTitle}](${taskUrl(task)})"

  def recoverCallback(task: Task): ExecuteRecoverAction = recover(task, executeRecoverCallback)

  def recover(task: Task, callback: (Task, ScriptTaskResults) => Unit): ExecuteRecoverAction =
    // Try captures only non-fatal exceptions, and these go to fallbackCallback; get then rethrows
    // anything the fallback itself throws.
    r => Try(callback(task, r)) recover {
      case e: Throwable => fallbackCallback(task)(e).run(r)
    } get

  def fallbackCallback(task: Task): Throwable => ExecuteRecoverAction = {
    t: Throwable =>
      r: ScriptTaskResults => {
        val executionLog = Option(t.getMessage).map(sanitizeServerPath).orNull
        logger.warn(s"Exception during task recovery: ${t.getMessage}", t)
        failTask(s"Task recovery failed: $executionLog")(task, r)
      }
  }

  def executeRecoverCallback(task: Task, taskResults: ScriptTaskResults) {
    logger.trace(s"execRecoverCallback on ${task.getId} '${task.getTitle}'")
    val taskRecoverOp: TaskRecoverOp = task.getTaskRecoverOp
    logger.trace(s"$taskRecoverOp")

    // The status is read from the repository, not from the passed task. RUN_SCRIPT with the stored
    // status still FAILURE_HANDLER_IN_PROGRESS fails the task, and any other RUN_SCRIPT case only
    // saves results. SKIP_TASK skips, and every other operation fails.
    if (taskRecoverOp == TaskRecoverOp.RUN_SCRIPT
      && taskRepo.findById(task.getId).getStatus == TaskStatus.FAILURE_HANDLER_IN_PROGRESS)
      fail(task, taskResults)
    else if (taskRecoverOp == TaskRecoverOp.RUN_SCRIPT)
      nop(task, taskResults)
    else if (taskRecoverOp == TaskRecoverOp.SKIP_TASK)
      skip(task, taskResults)
    else
      fail(task, taskResults)
  }

  def nop(task: Task, taskResults: ScriptTaskResults): Unit = {
    exec.saveScriptResults(task.getId, taskResults)
  }

  def fail(task: Task, taskResults: ScriptTaskResults): Unit =
    failTask(reason("Failed", task))(task, taskResults)

  def skip(task: Task, taskResults: ScriptTaskResults): Unit =
    skipTask(reason("Skipped", task))(task, taskResults)

  def failTask(message: String)(task: Task, taskResults: ScriptTaskResults): Unit = {
    logger.debug(s"failTask(${task.getTitle}/${task.getTaskType}) [${task.getStatus}]")
    exec.failTaskWithRetry(task.getId, message, User.SYSTEM, Option(taskResults), task.getExecutionId)
  }

  def cannotSkipLocked(subTasks: List[Task]): String =
    s"Cannot skip locked tasks: ${subTasks.map(t => s"'${t.getTitle}'").mkString(", ")}"

  def cannotSkipUnassigned(subTasks: List[Task]): String =
    s"Cannot skip unassigned tasks: ${subTasks.map(t => s"'${t.getTitle}'").mkString(", ")}"

  /**
   * @return None if there is no reason not to skip the given tasks, i.e. no subtask is locked or unassigned.
   *         Some(String) if the given tasks cannot be skipped, with a reason why they cannot be skipped.
   */
  def cannotSkipReason(allSubTasks: List[Task]): Option[String] = (allSubTasks.filter(_.isLocked), allSubTasks.filter(t => (t.isPlanned || t.isFailed) && !t.hasOwner && !t.hasTeam)) match {
    case (Nil, Nil) => None
    case (locked, Nil) => Some(cannotSkipLocked(locked))
    case (Nil, unassigned) => Some(cannotSkipUnassigned(unassigned))
    case (locked, unassigned) => Some(s"${cannotSkipLocked(locked)} and ${cannotSkipUnassigned(unassigned)}")
  }

  def skipTask(message: String)(task: Task, taskResults: ScriptTaskResults): Unit = {
    logger.debug(s"skipTask(${task.getTitle}/${task.getTaskType}) [${task.getStatus}]")
    val allSubTasks = task.getAllTasks.asScala.toList

    cannotSkipReason(allSubTasks) match {
      case Some(msg) =>
        // A blocked skip turns into a failure whose message starts with the "Failed by failure
        // handler" reason.
        failTask(s"${reason("Failed", task)}: $msg")(task, taskResults)
      case None =>
        task match {
          // A group is never marked skipped here; only its subtasks are, through skipSubTasks.
          case task: TaskGroup => skipSubTasks(message)(task, taskResults)
          case task =>
            exec.markTaskAsDoneWithScriptResults(TaskStatus.SKIPPED, task.getId, message, None, Option(taskResults), User.SYSTEM, task.getExecutionId())
        }
    }
  }

  def skipInAdvance(message: String)(task: Task, taskResults: ScriptTaskResults): Unit = {
    logger.debug(s"skipInAdvance(${task.getTitle}/${task.getTaskType}) [${task.getStatus}]")
    // Groups go through skipTask, so their subtasks are checked for blockers and skipped
    // recursively.
    if (task.isTaskGroup) {
      skipTask(message)(task, taskResults)
    } else {
      exec.markTaskAsDoneWithScriptResults(TaskStatus.SKIPPED_IN_ADVANCE, task.getId, message, None, Option(taskResults), User.SYSTEM, task.getExecutionId())
    }
  }

  def skipSubTasks(message: String): (TaskGroup, ScriptTaskResults) => Unit = {
    (group, scriptResult) =>
      logger.debug(s"skipSubTasks(${group.getTitle}/${group.getTaskType}) [${group.getStatus}]")
      val subTasks = group.getTasks.asScala.toList
      group match {
        case _: SequentialGroup =>
          // Subtasks [P1, F1, P2] give failed [F1] and planned [P1, P2]. P2 and then P1 are
          // skipped in advance, then F1 is skipped. Tasks in other states are left alone.
          val (failed, planned) = subTasks.filter(t => t.isPlanned || t.isFailed).partition(_.isFailed)
          planned.reverse.foreach(skipInAdvance(message)(_, scriptResult))
          failed.foreach(skipTask(message)(_, scriptResult))
        case _: ParallelGroup =>
          // Failed [F1, F2, F3] reversed gives last = F3 and rest = [F2, F1]. F2 and F1 are
          // skipped in advance, and F3 is skipped last via skipTask. Non-failed subtasks are
          // untouched.
          subTasks.filter(_.isFailed).reverse match {
            case Nil => ()
            case last :: rest =>
              rest.foreach(skipInAdvance(message)(_, scriptResult))
              skipTask(message)(last, scriptResult)
          }
      }
  }
}
