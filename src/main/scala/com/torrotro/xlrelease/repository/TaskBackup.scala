/*
 * Declares backing up and restoring tasks, with the names of the backup node and of the property
 * that records a backed-up item's type.
 */
package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.xlrelease.domain.{PlanItem, Task, UserInputTask}

trait TaskBackup {
  def backupTasks(tasks: util.List[Task])
  def backupTask(task: Task)
  def removeVariable(task: UserInputTask, variableId: String)
  def restoreTask[T <: Task](task: T, originalTaskId: String = null, inMemory: Boolean = false): T
  def replaceBackedUpDependencies(target: PlanItem, replacement: PlanItem): Unit
}

object TaskBackup {
  val BACKUP_NODE_NAME = "$tasksBackup"
  val BACKUP_CI_TYPE_PROPERTY_NAME = "$$configuration.item.type"
}
