/*
 * Routes repository command objects to typed persistence operations, with one nested trait per
 * domain entity. Each trait declares abstract operations such as create, find, update, delete and
 * move, and exposes partial functions that pattern-match command case classes and forward their
 * fields to those operations. The partial functions are chained with orElse into a single handle,
 * which a caller can test or apply against any XlrRepositoryCommand. The enclosing trait only
 * declares accessors for the handlers, so the class that mixes it in must supply every concrete
 * handler.
 */
package com.torrotro.xlrelease.repository

import java.util.{List => JavaList}
import java.util.{Collection => JavaCollection}

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.WorkDir
import com.torrotro.xlrelease.domain.{Comment, _}
import com.torrotro.xlrelease.domain.variables.Variable
import com.torrotro.xlrelease.repository.XlrRepository.CommandHandler

import scala.collection.convert.ImplicitConversions._
import scala.language.postfixOps

/**
 * The mixing class provides the handlers through these accessors, and dispatch code reaches each
 * entity's handle through them.
 */
trait CommandHandlers {

  protected def releaseCommandHandler(): ReleaseCommandHandler
  protected def phaseCommandHandler(): PhaseCommandHandler
  protected def taskCommandHandler(): TaskCommandHandler
  protected def commentCommandHandler(): CommentCommandHandler
  protected def linkCommandHandler(): LinkCommandHandler
  protected def gateConditionCommandHandler(): GateConditionCommandHandler
  protected def attachmentsCommandHandler(): AttachmentCommandHandler
  protected def releaseTriggerCommandHandler(): ReleaseTriggerCommandHandler
  protected def dependencyCommandHandler(): DependencyCommandHandler
  protected def variableCommandHandler(): VariableCommandHandler
  protected def releaseExtensionCommandHandler(): ReleaseExtensionCommandHandler

  trait TaskCommandHandler {
    def exists(taskId: String): Boolean

    def findById[T](taskId: String): T

    def getTaskPollingStatusesByIds(taskIds: JavaList[String]): JavaList[Task]

    def create(newTask: Task, newVariables: JavaList[Variable]): Task

    def update(original: Task, updated: Task, createdOrUpdatedCis: JavaList[_ <: ConfigurationItem], deletedCis: JavaList[String], releaseWithUpdatedFlagStatus: Release, newVariables: JavaList[Variable]): Task

    def updateProperty(original: Task, updated: Task, newVariables: JavaList[Variable]): Task

    def delete(task: Task, linksToDelete: JavaList[Link], releaseWithUpdatedFlagStatus: Release): Task

    def moveTask(taskToMove: Task, movedTask: Task, updatedOriginContainer: TaskContainer, updatedTargetContainer: TaskContainer, linksToDelete: JavaList[Link]): Task

    /**
     * Covers the Task-returning commands. Each case destructures the command in field order and
     * calls the operation with the same argument order, so a field added to a command must be
     * added to both the pattern and the call.
     */
    val handleTask: CommandHandler[Task] = {
      case TaskGetCommand(taskId) => findById(taskId)
      case TaskCreateCommand(newTask, newVariables) => create(newTask, newVariables)
      case TaskUpdateCommand(original, updated, createdOrUpdatedCis, deletedCis, releaseWithUpdatedFlagStatus, newVariables) =>
        update(original, updated, createdOrUpdatedCis, deletedCis, releaseWithUpdatedFlagStatus, newVariables)
      case TaskPropertyUpdateCommand(original, updated, newVariables) => updateProperty(original, updated, newVariables)
      case TaskDeleteCommand(task, linksToDelete, releaseWithUpdatedFlagStatus) => delete(task, linksToDelete, releaseWithUpdatedFlagStatus)
      case TaskMoveCommand(taskToMove, movedTask, updatedOriginContainer, updatedTargetContainer, linksToDelete) =>
        moveTask(taskToMove, movedTask, updatedOriginContainer, updatedTargetContainer, linksToDelete)
    }

    /**
     * Kept apart from handleTask because the result type differs, and one CommandHandler carries a
     * single result type.
     */
    val handleExists: CommandHandler[Boolean] = {
      case TaskExistsCommand(taskId) => exists(taskId)
    }

    val handlePolling: CommandHandler[JavaList[Task]] = {
      case TaskGetPollingStatusesCommand(taskIds) => getTaskPollingStatusesByIds(taskIds)
    }

    /**
     * Chaining order decides which partial function answers first; a command no case matches
     * leaves handle undefined, so isDefinedAt is false. These three vals must be declared above
     * this line, because trait vals initialize in order and an earlier reference would see null.
     */
    val handle: PartialFunction[XlrRepositoryCommand[_], Any] = handleTask orElse handleExists orElse handlePolling
  }

  trait ReleaseCommandHandler {
    def create(release: Release): Release

    def findById(releaseId: String, depth: Integer, useCache: Boolean, workDir: WorkDir): Release

    def update(original: Release, updated: Release, allVariables: JavaList[Variable]): Release

    def delete(releaseId: String): Unit

    def move(originalId: String, newId: String): Unit

    def moveReleasesBetweenFolders(originalFolderId: String, newFolderId: String): Unit

    def deleteUnderFolder(folderId: String): Unit

    def duplicate(sourceReleaseId: String, duplicatedRelease: Release, newVariables: JavaList[Variable]): Release

    def getUniqueReleaseSubId(releaseId: String): Option[Long]

    val handleRelease: CommandHandler[Release] = {
      // The second field of the create command is ignored, so creation here depends only on the
      // Release itself.
      case ReleaseCreateCommand(release, _) => create(release)
      // depth, useCache and workDir pass straight through, so how deep the load goes and whether a
      // cache is used are decided by the findById implementation.
      case ReleaseGetCommand(id, depth, useCache, workDir) => findById(id, depth, useCache, workDir)
      case ReleaseUpdateCommand(original, updated, allVariables) => update(original, updated, allVariables)
      case ReleaseDuplicateCommand(sourceReleaseId, duplicatedRelease, newVariables) => duplicate(sourceReleaseId, duplicatedRelease, newVariables)
    }

    val handleUnit: CommandHandler[Unit] = {
      case ReleaseDeleteCommand(id) => delete(id)
      case ReleaseMoveCommand(originalId, newId) => move(originalId, newId)
      case ReleasesMoveCommand(origFolder, newFolder) => moveReleasesBetweenFolders(origFolder, newFolder)
      case ReleasesDeleteUnderFolderCommand(folderId) => deleteUnderFolder(folderId)
    }

    /**
     * Returns an Option, so an implementation can report through None that no sub id is available
     * instead of throwing.
     */
    val handleInt: CommandHandler[Option[Long]] = {
      case ReleaseGetNextSubId(releaseId) => getUniqueReleaseSubId(releaseId)
    }

    /**
     * Relies on handleRelease, handleUnit and handleInt already being initialized above; changing
     * the declaration order would make this orElse chain capture nulls.
     */
    val handle: PartialFunction[XlrRepositoryCommand[_], Any] = handleRelease orElse handleUnit orElse handleInt

  }

  trait PhaseCommandHandler {
    def findById(phaseId: String): Phase

    def create(newPhase: Phase, release: Release, newVariables: JavaList[Variable]): Phase

    def update(original: Phase, updated: Phase, newVariables: JavaList[Variable]): Phase

    def delete(phase: Phase): Phase

    def move(movedPhase: Phase): Phase

    /**
     * Every phase command returns a Phase, so one partial function is enough and no orElse chain
     * is needed.
     */
    val handle: CommandHandler[Phase] = {
      case PhaseCreateCommand(newPhase, release, newVariables) => create(newPhase, release, newVariables)
      case PhaseGetCommand(phaseId) => findById(phaseId)
      case PhaseUpdateCommand(original, updated, newVariables) => update(original, updated, newVariables)
      case PhaseDeleteCommand(phase) => delete(phase)
      case PhaseMoveCommand(movedPhase) => move(movedPhase)
    }
  }

  trait CommentCommandHandler {
    def update(task: Task, updated: Comment): Comment

    def create(task: Task, comment: Comment): Comment

    def findById(commentId: String): Comment

    /**
     * Only some command fields reach the operations. Create drops its last two fields and update
     * drops its middle one, so the update operation gets the task and the new comment but not the
     * prior state.
     */
    val handle: CommandHandler[Comment] = {
      case CommentGetCommand(commentId) => findById(commentId)
      case CommentCreateCommand(task, comment, _, _) => create(task, comment)
      case CommentUpdateCommand(task, _, updated) => update(task, updated)
    }
  }

  trait LinkCommandHandler {
    def findById(linkId: String): Link

    def create(link: Link): Link

    /**
     * targetToUpdate is an Option, so deleting a link may or may not come with a task the
     * implementation must also change.
     */
    def delete(link: Link, targetToUpdate: Option[Task]): Link

    val handle: CommandHandler[Link] = {
      case LinkGetCommand(id) => findById(id)
      case LinkCreateCommand(link) => create(link)
      case LinkDeleteCommand(link, targetToUpdate) => delete(link, targetToUpdate)
    }
  }

  trait GateConditionCommandHandler {
    def findById(gateConditionId: String): GateCondition

    def create(gateCondition: GateCondition, newVariables: JavaList[Variable]): GateCondition

    def update(updated: GateCondition, newVariables: JavaList[Variable]): GateCondition

    def delete(gateCondition: GateCondition): Unit

    /**
     * Returns the condition for get, create and update, while delete yields Unit and lives in
     * handleGateDelete.
     */
    val handleGateConditions: CommandHandler[GateCondition] = {
      case GateConditionGetCommand(id) => findById(id)
      case GateConditionCreateCommand(gateCondition, newVariables) => create(gateCondition, newVariables)
      case GateConditionUpdateCommand(updated, newVariables) => update(updated, newVariables)
    }

    val handleGateDelete: CommandHandler[Unit] = {
      case GateConditionDeleteCommand(gateCondition) => delete(gateCondition)
    }

    /**
     * A delete command falls through handleGateConditions and is caught by handleGateDelete,
     * because no case of the first function matches it.
     */
    val handle: PartialFunction[XlrRepositoryCommand[_], Any] = handleGateConditions orElse handleGateDelete
  }

  trait AttachmentCommandHandler {
    def findById(attachmentId: String): Attachment

    def create(release: Release, task: Option[Task], attachment: Attachment): Attachment

    /**
     * removeAttachment is passed through unchanged, so the implementation alone decides whether
     * the attachment itself is removed along with its links from the containers.
     */
    def delete(containers: JavaCollection[ConfigurationItem], attachment: Attachment, removeAttachment: Boolean): Attachment

    val handle: CommandHandler[Attachment] = {
      case AttachmentGetCommand(attachmentId) => findById(attachmentId)
      case AttachmentCreateCommand(release, task, attachment) => create(release, task, attachment)
      case AttachmentDeleteCommand(containers, attachment, removeAttachment) => delete(containers, attachment, removeAttachment)
    }
  }

  trait ReleaseTriggerCommandHandler {
    def findById(releaseTriggerId: String): ReleaseTrigger

    def create(releaseTrigger: ReleaseTrigger, triggerVariables: JavaList[Variable]): ReleaseTrigger

    def update(releaseTrigger: ReleaseTrigger, triggerVariables: JavaList[Variable]): ReleaseTrigger

    def delete(id: String): Unit

    val handleReleaseTrigger: CommandHandler[ReleaseTrigger] = {
      // The type pattern on id also rejects a null id, because null is not an instance of String,
      // so a get command with a null id leaves handle undefined.
      case ReleaseTriggerGetCommand(id: String) => findById(id)
      case ReleaseTriggerCreateCommand(releaseTrigger, triggerVariables) => create(releaseTrigger, triggerVariables)
      case ReleaseTriggerUpdateCommand(releaseTrigger, triggerVariables) => update(releaseTrigger, triggerVariables)
    }

    val handleUnit: CommandHandler[Unit] = {
      case ReleaseTriggerDeleteCommand(id) => delete(id)
    }

    /**
     * Same layering as the other handlers: the value-returning functions come first, then the
     * Unit-returning delete.
     */
    val handle: PartialFunction[XlrRepositoryCommand[_], Any] = handleReleaseTrigger orElse handleUnit
  }

  trait DependencyCommandHandler {
    def findById(id: String): Dependency

    def create(release: Release, dependency: Dependency, newVariables: JavaList[Variable]): Dependency

    def update(release: Release, dependency: Dependency, newVariables: JavaList[Variable]): Dependency

    def archiveDependencies(release: Release, archivedDependencies: Seq[Dependency]): Unit

    def delete(dependency: Dependency): Dependency

    /**
     * Matches only create, get and update. Archive and delete are routed through handleUnit.
     */
    val handle: CommandHandler[Dependency] = {
      case DependencyCreateCommand(release, dependency, newVariables) => create(release, dependency, newVariables)
      case DependencyGetCommand(id) => findById(id)
      case DependencyUpdateCommand(release, dependency, newVariables) => update(release, dependency, newVariables)
    }

    /**
     * Delete returns a Dependency, but this function is typed to Unit, so Scala discards that
     * result when called through this handler.
     */
    val handleUnit: CommandHandler[Unit] = {
      case DependenciesArchiveCommand(release, archivedDependencies) => archiveDependencies(release, archivedDependencies)
      case DependencyDeleteCommand(dependency) => delete(dependency)
    }
  }

  trait VariableCommandHandler {
    def findById(variableId: String): Variable

    /**
     * Overloaded with the Seq variant below. The single-variable form is tied to a release and
     * returns the stored variable, while the bulk form returns nothing.
     */
    def create(variable: Variable, release: Release): Variable

    def create(variables: Seq[Variable]): Unit

    /**
     * Takes the variables to delete and returns the Release, which is why it sits in its own
     * Release-typed handler.
     */
    def updateVariables(release: Release, deleteList: JavaList[Variable]): Release

    def update(current: Variable, updated: Variable): Variable

    /**
     * deletedVariables holds ids as strings, while updatedCis holds configuration items changed
     * alongside the deletion.
     */
    def delete(release: Release, updatedCis: Iterable[ConfigurationItem], deletedVariables: Iterable[String]): Unit

    def replace(release: Release, newVariables: Seq[Variable], updatedCis: Iterable[ConfigurationItem]): Unit

    val handleVariable: CommandHandler[Variable] = {
      case VariableGetCommand(variableId) => findById(variableId)
      case VariableCreateCommand(variable, release) => create(variable, release)
      case VariableUpdateCommand(current, updated) => update(current, updated)
    }

    val handleRelease: CommandHandler[Release] = {
      case VariablesUpdateCommand(release, deleteList) => updateVariables(release, deleteList)
    }

    val handleUnit: CommandHandler[Unit] = {
      case VariableDeleteCommand(release, updatedCis, deletedIds) => delete(release, updatedCis, deletedIds)
      case VariableReplaceCommand(release, newVariables, updatedCis) => replace(release, newVariables, updatedCis)
      case VariablesCreateCommand(variables) => create(variables)
    }

    /**
     * Three result types give three partial functions. Variable-returning commands are tried
     * first, then the Release-returning update, then the Unit-returning delete, replace and bulk
     * create.
     */
    val handle: PartialFunction[XlrRepositoryCommand[_], Any] = handleVariable orElse handleRelease orElse handleUnit
  }

  trait ReleaseExtensionCommandHandler {
    /**
     * Type-parameterised so callers can receive a specific extension subtype. Absence is reported
     * as None rather than by failure.
     */
    def findById[T <: ReleaseExtension](extensionId: String): Option[T]

    def createOrUpdate[T <: ReleaseExtension](extension: T, createdOrUpdated: Seq[_ <: ConfigurationItem], deletedCiIds: Seq[String]): T

    def delete(deleteIds: Seq[String]): Unit

    /**
     * Widened to Option[ReleaseExtension] so the generic findById can sit in a value without a
     * type parameter.
     */
    val handleGetReleaseExtension: CommandHandler[Option[ReleaseExtension]] = {
      case ReleaseExtensionGetCommand(extensionId) => findById(extensionId)
    }

    /**
     * A def rather than a val because it carries a type parameter. It is rebuilt on each
     * reference, and the command's extension is cast to T before being passed to createOrUpdate.
     */
    def handleCreateOrUpdateReleaseExtension[T <: ReleaseExtension]: CommandHandler[T] = {
      case ReleaseExtensionCreateOrUpdateCommand(extension, createdOrUpdatedCis, deletedCiIds) =>
        createOrUpdate(extension.asInstanceOf[T], createdOrUpdatedCis, deletedCiIds)
    }

    val handleUpdate: CommandHandler[Unit] = {
      // The guard excludes a null id list. Such a command matches nothing here, so handle reports
      // it as undefined instead of calling delete with null.
      case ReleaseExtensionDeleteCommand(deleteIds) if deleteIds != null => delete(deleteIds)
    }

    /**
     * This reference to handleCreateOrUpdateReleaseExtension builds a fresh partial function
     * during initialization, with T left to inference, and the two vals it sits between must
     * already be initialized above.
     */
    val handle: PartialFunction[XlrRepositoryCommand[_], Any] = handleGetReleaseExtension orElse handleCreateOrUpdateReleaseExtension orElse handleUpdate
  }
}
