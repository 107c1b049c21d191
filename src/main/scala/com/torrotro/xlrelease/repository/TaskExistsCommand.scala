package com.torrotro.xlrelease.repository

/**
 * Carries only the task id, not a Task; typed with Boolean.
 */
case class TaskExistsCommand(taskId: String) extends TaskRepositoryCommand[Boolean]
