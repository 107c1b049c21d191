/*
 * Implements the release store's commands as one handler object per kind of item, all going
 * through the repository service. New items go through insert (create) and changed ones through
 * store (createOrUpdate), and both expand each item with withOwnedItems. deleteExisting removes
 * only the ids that still exist. A move to a new id inserts the new copy before deleting the old
 * one. The handlers are built once and returned by the accessor methods at the end.
 */
package com.torrotro.xlrelease.repository

import java.util.{Collection => JavaCollection, List => JavaList}

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters, WorkDir}
import com.torrotro.xlrelease.domain._
import com.torrotro.xlrelease.domain.variables.Variable
import com.torrotro.xlrelease.repository.CiHelper.withOwnedItems
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

/**
 * The release store on the CI store. An item is written with all that it contains; a write adds
 * and changes items, and only the ids that a command names as deleted (or the item it deletes) go.
 */
@Component
class RepositoryXlrRepository(repositoryService: RepositoryService) extends XlrRepository {

  /**
   * Reads default to full depth, so the item's whole subtree comes back unless the caller passes a
   * smaller depth.
   */
  private def read[T <: ConfigurationItem](id: String, depth: Int = Integer.MAX_VALUE): T = repositoryService.read[T](id, depth)

  private def insert(ci: ConfigurationItem): Unit = repositoryService.create(withOwnedItems(ci): _*)

  /** Writes the release without the teams that have no id yet: those are stored by Teams. */
  private def withoutNewTeams(release: Release)(write: => Unit): Unit = {
    // Mutates the given release during the write: teams with a null id are removed, and the
    // finally block puts them back even when the write throws. They are appended at the end, so
    // teams [A, new B, C] are written as [A, C] and left as [A, C, B] afterwards.
    val newTeams = release.getTeams.asScala.filter(_.getId == null).toSeq
    release.getTeams.removeIf(_.getId == null)
    try write finally release.getTeams.addAll(newTeams.asJava)
  }

  private def store(cis: Iterable[_ <: ConfigurationItem]): Unit =
    // An empty collection makes no repository call. Otherwise every item, with what withOwnedItems
    // yields for it, goes in one createOrUpdate call.
    if (cis.nonEmpty) repositoryService.createOrUpdate(cis.toSeq.flatMap(withOwnedItems): _*)

  private def store(ci: ConfigurationItem, more: JavaList[_ <: ConfigurationItem]): Unit =
    // The single item comes first, then the extra list; a null list counts as empty.
    store(ci +: Option(more).map(_.asScala.toSeq).getOrElse(Nil))

  private def deleteExisting(ids: Iterable[String]): Unit = {
    // Each id costs one exists call. Ids already gone are skipped, and delete is called only when
    // at least one id remains.
    val existing = ids.filter(repositoryService.exists).toSeq
    if (existing.nonEmpty) repositoryService.delete(existing: _*)
  }

  private def releaseIdsUnder(folderId: String, directly: Boolean): Seq[String] = {
    val parameters = new SearchParameters().setType(Type.valueOf(classOf[Release]))
    // When directly is set, only releases whose parent is the folder match; otherwise every
    // release anywhere below it matches.
    repositoryService.list(if (directly) parameters.setParent(folderId) else parameters.setAncestor(folderId)).asScala.map(_.getId).toSeq
  }

  private val releases = new ReleaseCommandHandler {
    override def create(release: Release): Release = {
      // Uses create, so the release is written as a new item, with teams that have no id held back
      // during the write.
      withoutNewTeams(release)(insert(release))
      release
    }

    override def findById(releaseId: String, depth: Integer, useCache: Boolean, workDir: WorkDir): Release =
      // A null depth means full depth.
      read[Release](releaseId, Option(depth).map(_.intValue).getOrElse(Integer.MAX_VALUE))

    override def update(original: Release, updated: Release, allVariables: JavaList[Variable]): Release = {
      withoutNewTeams(updated)(store(updated, allVariables))
      updated
    }

    override def delete(releaseId: String): Unit = repositoryService.delete(releaseId)

    override def move(originalId: String, newId: String): Unit = {
      // Reads the full tree, rewrites its ids with CiHelper.rewriteWithNewId, and inserts the copy
      // before deleting the original, so a failed insert leaves the original in place.
      val release = read[Release](originalId)
      CiHelper.rewriteWithNewId(release, newId)
      insert(release)
      repositoryService.delete(originalId)
    }

    override def moveReleasesBetweenFolders(originalFolderId: String, newFolderId: String): Unit =
      // Only releases directly in the folder move. Each new id is the new folder id, a slash, and
      // the name Ids.getName gives for the old id.
      releaseIdsUnder(originalFolderId, directly = true).foreach(id => move(id, s"$newFolderId/${Ids.getName(id)}"))

    // Deletes releases at any depth below the folder, with one delete call each.
    override def deleteUnderFolder(folderId: String): Unit = releaseIdsUnder(folderId, directly = false).foreach(delete)

    override def duplicate(sourceReleaseId: String, duplicatedRelease: Release, newVariables: JavaList[Variable]): Release = {
      withoutNewTeams(duplicatedRelease)(insert(duplicatedRelease))
      duplicatedRelease
    }

    /** A number that ends the name of no item in the release, or None for an unknown release. */
    override def getUniqueReleaseSubId(releaseId: String): Option[Long] =
      // Takes the trailing digits of the name of every item below the release and adds one to the
      // largest. Names ending in 3 and 12, plus one with no digits, give 13; a release with no
      // numbered items gives 1.
      if (!repositoryService.exists(releaseId)) None
      else Some(repositoryService.list(new SearchParameters().setAncestor(releaseId)).asScala
        .map(item => Ids.getName(item.getId).reverse.takeWhile(_.isDigit).reverse).filter(_.nonEmpty).map(_.toLong).maxOption.getOrElse(0L) + 1)
  }

  private val phases = new PhaseCommandHandler {
    override def findById(phaseId: String): Phase = read[Phase](phaseId)

    /** The release is written too, for the phase's place among the release's phases. */
    override def create(newPhase: Phase, release: Release, newVariables: JavaList[Variable]): Phase = {
      // The new phase is created first; then the release and the variables are written with
      // createOrUpdate.
      insert(newPhase)
      store(release, newVariables)
      newPhase
    }

    override def update(original: Phase, updated: Phase, newVariables: JavaList[Variable]): Phase = {
      store(updated, newVariables)
      updated
    }

    override def delete(phase: Phase): Phase = {
      repositoryService.delete(phase.getId)
      phase
    }

    override def move(movedPhase: Phase): Phase = {
      // Only the release is written; the phase is not written on its own.
      store(Seq(movedPhase.getRelease))
      movedPhase
    }
  }

  private val tasks = new TaskCommandHandler {
    override def exists(taskId: String): Boolean = repositoryService.exists(taskId)

    // Reads the task at full depth and casts it to the caller's type.
    override def findById[T](taskId: String): T = read[Task](taskId).asInstanceOf[T]

    override def getTaskPollingStatusesByIds(taskIds: JavaList[String]): JavaList[Task] =
      // Ids that do not exist are skipped. The rest are read at depth 1, in the order given.
      taskIds.asScala.filter(repositoryService.exists).map(id => read[Task](id, 1)).asJava

    /** The container is written too, for the task's place among its tasks. */
    override def create(newTask: Task, newVariables: JavaList[Variable]): Task = {
      insert(newTask)
      store(newTask.getContainer, newVariables)
      newTask
    }

    override def update(original: Task, updated: Task, createdOrUpdatedCis: JavaList[_ <: ConfigurationItem], deletedCis: JavaList[String],
                        releaseWithUpdatedFlagStatus: Release, newVariables: JavaList[Variable]): Task = {
      // Deletions come first, then the release if one is given (a null becomes None and writes
      // nothing). Last, the task, its other items and the variables go in one createOrUpdate call.
      deleteExisting(deletedCis.asScala)
      store(Option(releaseWithUpdatedFlagStatus))
      store(Seq(updated) ++ createdOrUpdatedCis.asScala ++ newVariables.asScala)
      updated
    }

    override def updateProperty(original: Task, updated: Task, newVariables: JavaList[Variable]): Task = {
      store(updated, newVariables)
      updated
    }

    override def delete(task: Task, linksToDelete: JavaList[Link], releaseWithUpdatedFlagStatus: Release): Task = {
      // Links that no longer exist are skipped. The task is deleted before the optional release is
      // written.
      deleteExisting(linksToDelete.asScala.map(_.getId))
      repositoryService.delete(task.getId)
      store(Option(releaseWithUpdatedFlagStatus))
      task
    }

    /** A task moved to another container has a new id: it is written there and its old self deleted. */
    override def moveTask(taskToMove: Task, movedTask: Task, updatedOriginContainer: TaskContainer, updatedTargetContainer: TaskContainer,
                          linksToDelete: JavaList[Link]): Task = {
      deleteExisting(linksToDelete.asScala.map(_.getId))
      // When the id is unchanged, only the containers are written. distinct makes sure a container
      // that is both origin and target is written once.
      if (taskToMove.getId != movedTask.getId) {
        insert(movedTask)
        repositoryService.delete(taskToMove.getId)
      }
      store(Seq(updatedOriginContainer, updatedTargetContainer).distinct)
      movedTask
    }
  }

  private val comments = new CommentCommandHandler {
    // Uses store rather than insert, so the comment goes through createOrUpdate.
    override def update(task: Task, updated: Comment): Comment = { store(Seq(updated)); updated }

    override def create(task: Task, comment: Comment): Comment = { insert(comment); comment }

    override def findById(commentId: String): Comment = read[Comment](commentId)
  }

  private val links = new LinkCommandHandler {
    override def findById(linkId: String): Link = read[Link](linkId)

    override def create(link: Link): Link = { insert(link); link }

    override def delete(link: Link, targetToUpdate: Option[Task]): Link = {
      repositoryService.delete(link.getId)
      // An empty target writes nothing.
      store(targetToUpdate)
      link
    }
  }

  private val gateConditions = new GateConditionCommandHandler {
    override def findById(gateConditionId: String): GateCondition = read[GateCondition](gateConditionId)

    override def create(gateCondition: GateCondition, newVariables: JavaList[Variable]): GateCondition = {
      insert(gateCondition)
      // When there are no new variables, store makes no call.
      store(newVariables.asScala)
      gateCondition
    }

    override def update(updated: GateCondition, newVariables: JavaList[Variable]): GateCondition = {
      store(updated, newVariables)
      updated
    }

    override def delete(gateCondition: GateCondition): Unit = repositoryService.delete(gateCondition.getId)
  }

  private val attachments = new AttachmentCommandHandler {
    override def findById(attachmentId: String): Attachment = read[Attachment](attachmentId)

    override def create(release: Release, task: Option[Task], attachment: Attachment): Attachment = {
      insert(attachment)
      // The task, when one is given, is written after the attachment is inserted.
      store(task)
      attachment
    }

    override def delete(containers: JavaCollection[ConfigurationItem], attachment: Attachment, removeAttachment: Boolean): Attachment = {
      // The containers are written before the attachment is deleted. The attachment stays in the
      // store when removeAttachment is false.
      store(containers.asScala)
      if (removeAttachment) repositoryService.delete(attachment.getId)
      attachment
    }
  }

  private val releaseTriggers = new ReleaseTriggerCommandHandler {
    override def findById(releaseTriggerId: String): ReleaseTrigger = read[ReleaseTrigger](releaseTriggerId)

    override def create(releaseTrigger: ReleaseTrigger, triggerVariables: JavaList[Variable]): ReleaseTrigger = {
      insert(releaseTrigger)
      store(triggerVariables.asScala)
      releaseTrigger
    }

    override def update(releaseTrigger: ReleaseTrigger, triggerVariables: JavaList[Variable]): ReleaseTrigger = {
      store(releaseTrigger, triggerVariables)
      releaseTrigger
    }

    override def delete(id: String): Unit = repositoryService.delete(id)
  }

  private val dependencies = new DependencyCommandHandler {
    override def findById(id: String): Dependency = read[Dependency](id)

    override def create(release: Release, dependency: Dependency, newVariables: JavaList[Variable]): Dependency = {
      insert(dependency)
      store(newVariables.asScala)
      dependency
    }

    override def update(release: Release, dependency: Dependency, newVariables: JavaList[Variable]): Dependency = {
      store(dependency, newVariables)
      dependency
    }

    override def archiveDependencies(release: Release, archivedDependencies: Seq[Dependency]): Unit = {
      // Each dependency is marked archived in memory, then all are written in one call; an empty
      // list does nothing.
      archivedDependencies.foreach(_.archive())
      store(archivedDependencies)
    }

    override def delete(dependency: Dependency): Dependency = {
      repositoryService.delete(dependency.getId)
      dependency
    }
  }

  private val variables = new VariableCommandHandler {
    override def findById(variableId: String): Variable = read[Variable](variableId)

    override def create(variable: Variable, release: Release): Variable = { insert(variable); variable }

    override def create(variables: Seq[Variable]): Unit = store(variables)

    override def updateVariables(release: Release, deleteList: JavaList[Variable]): Release = {
      // The listed variables are deleted before the release is written.
      deleteExisting(deleteList.asScala.map(_.getId))
      store(Seq(release))
      release
    }

    /** A value provider that the updated variable no longer has is deleted after the variable is written. */
    override def update(current: Variable, updated: Variable): Variable = {
      store(Seq(updated))
      // Only the presence of a provider is compared, so a provider swapped for another one is not
      // deleted here.
      if (updated.getValueProvider == null && current.getValueProvider != null) deleteExisting(Seq(current.getValueProvider.getId))
      updated
    }

    override def delete(release: Release, updatedCis: Iterable[ConfigurationItem], deletedVariables: Iterable[String]): Unit = {
      // Updated items are written before the deleted variable ids are removed; ids already gone
      // are skipped.
      store(updatedCis)
      deleteExisting(deletedVariables)
    }

    override def replace(release: Release, newVariables: Seq[Variable], updatedCis: Iterable[ConfigurationItem]): Unit =
      // New variables and updated items go in a single createOrUpdate call.
      store(newVariables ++ updatedCis)
  }

  private val releaseExtensions = new ReleaseExtensionCommandHandler {
    override def findById[T <: ReleaseExtension](extensionId: String): Option[T] =
      // An absent id gives None instead of a failed read; a present one is read at full depth.
      if (repositoryService.exists(extensionId)) Some(read[T](extensionId)) else None

    override def createOrUpdate[T <: ReleaseExtension](extension: T, createdOrUpdated: Seq[_ <: ConfigurationItem], deletedCiIds: Seq[String]): T = {
      // Deletions come before the extension and its items are written together in one
      // createOrUpdate call.
      deleteExisting(deletedCiIds)
      store(extension +: createdOrUpdated)
      extension
    }

    override def delete(deleteIds: Seq[String]): Unit = deleteExisting(deleteIds)
  }

  /**
   * Each accessor returns the handler built once with this object, so every caller shares the same
   * instance.
   */
  override protected def releaseCommandHandler(): ReleaseCommandHandler = releases
  override protected def phaseCommandHandler(): PhaseCommandHandler = phases
  override protected def taskCommandHandler(): TaskCommandHandler = tasks
  override protected def commentCommandHandler(): CommentCommandHandler = comments
  override protected def linkCommandHandler(): LinkCommandHandler = links
  override protected def gateConditionCommandHandler(): GateConditionCommandHandler = gateConditions
  override protected def attachmentsCommandHandler(): AttachmentCommandHandler = attachments
  override protected def releaseTriggerCommandHandler(): ReleaseTriggerCommandHandler = releaseTriggers
  override protected def dependencyCommandHandler(): DependencyCommandHandler = dependencies
  override protected def variableCommandHandler(): VariableCommandHandler = variables
  override protected def releaseExtensionCommandHandler(): ReleaseExtensionCommandHandler = releaseExtensions
}
