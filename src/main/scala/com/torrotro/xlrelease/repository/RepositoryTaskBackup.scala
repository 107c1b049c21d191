/*
 * Keeps planned copies of tasks in the repository under the release's backup node and puts them
 * back later. backupTask copies a task with CiCloneHelper, moves the copy's ids under backupId and
 * writes it with its owned items, replacing any earlier backup. restoreTask reads a backup, moves
 * it back to the live task's ids and swaps it into the task's container, and writes it to the
 * store unless inMemory is set. removeVariable and replaceBackedUpDependencies bring stored
 * backups into line with later edits.
 */
package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import com.torrotro.xlrelease.domain.{Dependency, PlanItem, Task, UserInputTask}
import com.torrotro.xlrelease.repository.CiHelper.withOwnedItems
import com.torrotro.xlrelease.repository.TaskBackup.BACKUP_NODE_NAME
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

/**
 * Keeps copies of tasks as they were planned, under the release's backup node with the same path
 * as the task: Applications/Release1/Phase2/Task3 is kept as Applications/Release1/$tasksBackup/Phase2/Task3.
 */
@Component
class RepositoryTaskBackup(repositoryService: RepositoryService) extends TaskBackup {

  /**
   * For Applications/Release1/Phase2/Task3 the release id is Applications/Release1, so the
   * remaining /Phase2/Task3 is appended after the backup node.
   */
  private def backupId(taskId: String): String = {
    val releaseId = Ids.releaseIdFrom(taskId)
    s"$releaseId/$BACKUP_NODE_NAME${taskId.substring(releaseId.length)}"
  }

  override def backupTasks(tasks: util.List[Task]): Unit = tasks.forEach(task => backupTask(task))

  override def backupTask(task: Task): Unit = {
    val copy = CiCloneHelper.cloneCi(task)
    CiHelper.rewriteWithNewId(copy, backupId(task.getId))
    CiHelper.eraseTokens(copy)
    // Deleting first means the new backup is not written over the earlier one and its children.
    if (repositoryService.exists(copy.getId)) repositoryService.delete(copy.getId)
    repositoryService.create(withOwnedItems(copy): _*)
  }

  override def removeVariable(task: UserInputTask, variableId: String): Unit = {
    val id = backupId(task.getId)
    if (repositoryService.exists(id)) {
      val backup = repositoryService.read[UserInputTask](id)
      if (backup.getVariables.removeIf(_.getId == variableId)) repositoryService.update(backup)
    }
  }

  /** Puts the backup of the task (or of the original task) in the task's place; without a backup the task stays. */
  override def restoreTask[T <: Task](task: T, originalTaskId: String, inMemory: Boolean): T = {
    // When an original id is given, it locates the backup, because the task being replaced can
    // have a different id, as for copied phases.
    val id = backupId(Option(originalTaskId).getOrElse(task.getId))
    if (!repositoryService.exists(id)) task
    else {
      val restored = repositoryService.read[T](id)
      CiHelper.rewriteWithNewId(restored, task.getId)
      CiHelper.eraseTokens(restored)
      val container = task.getContainer
      restored.setContainer(container)
      // The restored item takes the task's slot in the container's list, so the in-memory release
      // sees it.
      if (container != null) container.getTasks.set(container.getTasks.indexOf(task), restored)
      if (!inMemory) {
        repositoryService.delete(task.getId)
        repositoryService.create(withOwnedItems(restored): _*)
      }
      restored
    }
  }

  /** Points the backed-up dependencies on the target to the replacement. */
  override def replaceBackedUpDependencies(target: PlanItem, replacement: PlanItem): Unit =
    repositoryService.listEntities[Dependency](new SearchParameters().setType(Type.valueOf(classOf[Dependency])).setDepth(1)).asScala
      .filter(dependency => RepositoryXlrQueries.isBackup(dependency.getId) && dependency.getTarget != null && dependency.getTarget.getId == target.getId)
      .foreach { dependency =>
        dependency.setTarget(replacement)
        repositoryService.update(dependency)
      }
}
