/*
 * Defines a closed set of immutable request values for a repository, each naming one operation on
 * releases, phases, tasks, variables, dependencies, gate conditions, links, comments, attachments,
 * triggers or release extensions, plus a bulk wrapper. The type argument R of XlrRepositoryCommand
 * is the result type a command is declared with, and each family trait either passes R through or
 * fixes it to its entity type. Because every trait is sealed, all commands live here and a pattern
 * match over them can be checked for exhaustiveness. Commands only carry data; they do nothing
 * when built.
 */
package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.WorkDir
import com.torrotro.xlrelease.domain.events.ReleaseCreationSource
import com.torrotro.xlrelease.user.User
import com.torrotro.xlrelease.domain.variables.Variable
import com.torrotro.xlrelease.domain._

/**
 * R is covariant only here, so XlrRepositoryCommand[Release] conforms to
 * XlrRepositoryCommand[Any]. This is what lets the bulk command below hold a mixed sequence.
 */
sealed trait XlrRepositoryCommand[+R]

/**
 * The family traits are invariant in R, so each concrete command chooses its own result type. In
 * this family, get, create and update return Dependency, while delete and archive return Unit.
 */
sealed trait DependencyRepositoryCommand[R] extends XlrRepositoryCommand[R]

/**
 * There is no type parameter, so every command in this family, including delete, is typed with
 * GateCondition as its result. The same holds for the attachment, comment, link, phase and trigger
 * families below.
 */
sealed trait GateConditionRepositoryCommand extends XlrRepositoryCommand[GateCondition]

sealed trait TaskRepositoryCommand[R] extends XlrRepositoryCommand[R]

/**
 * The bound keeps the result type a Task or a subtype of it. Existence and polling-status queries
 * therefore extend TaskRepositoryCommand instead.
 */
sealed trait TaskCrudCommand[T <: Task] extends TaskRepositoryCommand[T]

sealed trait VariableRepositoryCommand[R] extends XlrRepositoryCommand[R]

case class VariableReplaceCommand(release: Release, newVariables: Seq[Variable], updatedCis: Iterable[ConfigurationItem]) extends VariableRepositoryCommand[Unit]

sealed trait ReleaseRepositoryCommand[R] extends XlrRepositoryCommand[R]

sealed trait ReleaseExtensionCommand[R] extends XlrRepositoryCommand[R]

/**
 * The result type is T, the same type as the extension passed in. The wildcard lets a Seq of any
 * ConfigurationItem subtype be passed as created-or-updated CIs alongside the IDs to delete.
 */
case class ReleaseExtensionCreateOrUpdateCommand[T <: ReleaseExtension](extension: T, createdOrUpdatedCis: Seq[_ <: ConfigurationItem], deletedCiIds: Seq[String]) extends ReleaseExtensionCommand[T]

case class ReleaseExtensionDeleteCommand(deleteIds: Seq[String]) extends ReleaseExtensionCommand[Unit]

sealed trait AttachmentRepositoryCommand extends XlrRepositoryCommand[Attachment]

sealed trait CommentRepositoryCommand extends XlrRepositoryCommand[Comment]

sealed trait LinkRepositoryCommand extends XlrRepositoryCommand[Link]

sealed trait PhaseRepositoryCommand extends XlrRepositoryCommand[Phase]

sealed trait ReleaseTriggerRepositoryCommand extends XlrRepositoryCommand[ReleaseTrigger]

case class AttachmentCreateCommand(release: Release, task: Option[Task], attachment: Attachment) extends AttachmentRepositoryCommand

/**
 * containers is a mutable Java collection, so a command built from it sees later changes made to
 * that collection by its creator.
 */
case class AttachmentDeleteCommand(containers: util.Collection[ConfigurationItem], attachment: Attachment, removeAttachment: Boolean) extends AttachmentRepositoryCommand

case class AttachmentGetCommand(attachmentId: String) extends AttachmentRepositoryCommand

case class CommentCreateCommand(task: Task, comment: Comment, author: User, notifyUser: Boolean) extends CommentRepositoryCommand

case class CommentGetCommand(commentId: String) extends CommentRepositoryCommand

case class CommentUpdateCommand(task: Task, original: Comment, updated: Comment) extends CommentRepositoryCommand

case class DependenciesArchiveCommand(release: Release, archivedDependencies: Seq[Dependency]) extends DependencyRepositoryCommand[Unit]

case class DependencyCreateCommand(release: Release, dependency: Dependency, newVariables: util.List[Variable]) extends DependencyRepositoryCommand[Dependency]

case class DependencyDeleteCommand(dependency: Dependency) extends DependencyRepositoryCommand[Unit]

case class DependencyGetCommand(id: String) extends DependencyRepositoryCommand[Dependency]

case class DependencyUpdateCommand(release: Release, dependency: Dependency, newVariables: util.List[Variable]) extends DependencyRepositoryCommand[Dependency]

case class GateConditionCreateCommand(gateCondition: GateCondition, newVariables: java.util.List[Variable]) extends GateConditionRepositoryCommand

case class GateConditionDeleteCommand(gateCondition: GateCondition) extends GateConditionRepositoryCommand

case class GateConditionGetCommand(gateConditionId: String) extends GateConditionRepositoryCommand

case class GateConditionUpdateCommand(updated: GateCondition, newVariables: java.util.List[Variable]) extends GateConditionRepositoryCommand

case class LinkCreateCommand(link: Link) extends LinkRepositoryCommand

case class LinkDeleteCommand(link: Link, targetToUpdate: Option[Task]) extends LinkRepositoryCommand

case class LinkGetCommand(linkId: String) extends LinkRepositoryCommand

case class PhaseCreateCommand(newPhase: Phase, release: Release, newVariables: java.util.List[Variable]) extends PhaseRepositoryCommand

case class PhaseDeleteCommand(phase: Phase) extends PhaseRepositoryCommand

case class PhaseGetCommand(phaseId: String) extends PhaseRepositoryCommand

case class PhaseMoveCommand(movedPhase: Phase) extends PhaseRepositoryCommand

case class PhaseUpdateCommand(original: Phase, updated: Phase, newVariables: java.util.List[Variable]) extends PhaseRepositoryCommand

case class ReleaseCreateCommand(release: Release, creationSource: ReleaseCreationSource) extends ReleaseRepositoryCommand[Release]

case class ReleaseDeleteCommand(releaseId: String) extends ReleaseRepositoryCommand[Unit]

case class ReleaseDuplicateCommand(sourceReleaseId: String, duplicatedRelease: Release, newVariables: util.List[Variable]) extends ReleaseRepositoryCommand[Release]

/**
 * The caller picks T at the call site. The result is Option[T], which leaves room for an extension
 * that is absent.
 */
case class ReleaseExtensionGetCommand[T <: ReleaseExtension](extensionId: String) extends ReleaseExtensionCommand[Option[T]]

/**
 * With the defaults, ReleaseGetCommand("r") equals ReleaseGetCommand("r", Integer.MAX_VALUE,
 * false, null) under case-class equality. depth is a boxed java Integer, so it can also hold null.
 */
case class ReleaseGetCommand(releaseId: String, depth: Integer = Integer.MAX_VALUE, useCache: Boolean = false, workDir: WorkDir = null) extends ReleaseRepositoryCommand[Release]

/**
 * The result is Option[Long] rather than Long, so a command of this type may yield no value.
 */
case class ReleaseGetNextSubId(releaseId: String) extends ReleaseRepositoryCommand[Option[Long]]

case class ReleaseMoveCommand(originalReleaseId: String, newReleaseId: String) extends ReleaseRepositoryCommand[Unit]

case class ReleaseTriggerCreateCommand(releaseTrigger: ReleaseTrigger, triggerVariables: util.List[Variable]) extends ReleaseTriggerRepositoryCommand

case class ReleaseTriggerDeleteCommand(triggerId: String) extends ReleaseTriggerRepositoryCommand

case class ReleaseTriggerGetCommand(triggerId: String) extends ReleaseTriggerRepositoryCommand

case class ReleaseTriggerUpdateCommand(releaseTrigger: ReleaseTrigger, triggerVariables: util.List[Variable]) extends ReleaseTriggerRepositoryCommand

/**
 * Unlike the other update commands, this one takes allVariables rather than only new variables.
 */
case class ReleaseUpdateCommand(original: Release, updated: Release, allVariables: java.util.List[Variable]) extends ReleaseRepositoryCommand[Release]

case class ReleasesDeleteUnderFolderCommand(folderId: String) extends ReleaseRepositoryCommand[Unit]

case class ReleasesMoveCommand(originalFolderId: String, newFolderId: String) extends ReleaseRepositoryCommand[Unit]

case class TaskCreateCommand(newTask: Task, newVariables: util.List[Variable]) extends TaskCrudCommand[Task]

case class TaskDeleteCommand(task: Task, linksToDelete: util.List[Link], releaseWithUpdatedFlagStatus: Release) extends TaskCrudCommand[Task]

case class TaskExistsCommand(taskId: String) extends TaskRepositoryCommand[Boolean]

/**
 * A caller can write TaskGetCommand[X]("id") for a Task subclass X to get X as the declared
 * result. The cast this implies is not checked by the type itself.
 */
case class TaskGetCommand[T <: Task](taskId: String) extends TaskCrudCommand[T] {
}

case class TaskGetPollingStatusesCommand(taskIds: util.List[String]) extends TaskRepositoryCommand[util.List[Task]]

case class TaskMoveCommand(taskToMove: Task, movedTask: Task, updatedOriginContainer: TaskContainer, updatedTargetContainer: TaskContainer, linksToDelete: util.List[Link]) extends TaskCrudCommand[Task]

case class TaskPropertyUpdateCommand(original: Task, updated: Task, newVariables: util.List[Variable]) extends TaskCrudCommand[Task]

/**
 * Child CIs to create or update and child IDs to delete travel with the task. The release whose
 * flag status was recomputed travels with them too.
 */
case class TaskUpdateCommand(original: Task, updated: Task, taskChildrenCreatedOrUpdatedCis: util.List[_ <: ConfigurationItem], taskChildrenDeletedCis:util.List[String], releaseWithUpdatedFlagStatus: Release, newVariables: util.List[Variable]) extends TaskCrudCommand[Task]

case class VariableCreateCommand(variable: Variable, release: Release) extends VariableRepositoryCommand[Variable]

case class VariableDeleteCommand(release: Release, updatedCis: Iterable[ConfigurationItem], deletedVariables: Iterable[String]) extends VariableRepositoryCommand[Unit]

case class VariableGetCommand(variableId: String) extends VariableRepositoryCommand[Variable]

case class VariableUpdateCommand(current: Variable, updated: Variable) extends VariableRepositoryCommand[Variable]

case class VariablesCreateCommand(variables: Seq[Variable]) extends VariableRepositoryCommand[Unit]

/**
 * Unlike VariablesCreateCommand, this is declared to return a Release.
 */
case class VariablesUpdateCommand(release: Release, deleteList: util.List[Variable]) extends VariableRepositoryCommand[Release]

/**
 * Individual results are erased to a wildcard, and the bulk result is Unit, so per-command results
 * are not carried in the type. Since it is itself a command, a bulk command can be nested inside
 * another.
 */
case class XlrRepositoryBulkCommand(commands: Seq[XlrRepositoryCommand[_]]) extends XlrRepositoryCommand[Unit]
