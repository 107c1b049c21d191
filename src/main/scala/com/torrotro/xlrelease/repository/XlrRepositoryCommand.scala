package com.torrotro.xlrelease.repository

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.xlrelease.domain.variables.Variable
import com.torrotro.xlrelease.domain._

/**
 * Sealed, so every command type is declared in this file and pattern matches over it can be
 * checked for exhaustiveness. Covariant in R, so any command conforms to
 * XlrRepositoryCommand[Any].
 */
sealed trait XlrRepositoryCommand[+R]

/**
 * Unlike the root, this trait is invariant in R.
 */
sealed trait DependencyRepositoryCommand[R] extends XlrRepositoryCommand[R]

sealed trait GateConditionRepositoryCommand extends XlrRepositoryCommand[GateCondition]

sealed trait TaskRepositoryCommand[R] extends XlrRepositoryCommand[R]

/**
 * T must extend Task.
 */
sealed trait TaskCrudCommand[T <: Task] extends TaskRepositoryCommand[T]

sealed trait VariableRepositoryCommand[R] extends XlrRepositoryCommand[R]

case class VariableReplaceCommand(release: Release, newVariables: Seq[Variable], updatedCis: Iterable[ConfigurationItem]) extends VariableRepositoryCommand[Unit]

sealed trait ReleaseRepositoryCommand[R] extends XlrRepositoryCommand[R]

sealed trait ReleaseExtensionCommand[R] extends XlrRepositoryCommand[R]

case class ReleaseExtensionCreateOrUpdateCommand[T <: ReleaseExtension](extension: T, createdOrUpdatedCis: Seq[_ <: ConfigurationItem], deletedCiIds: Seq[String]) extends ReleaseExtensionCommand[T]

case class ReleaseExtensionDeleteCommand(deleteIds: Seq[String]) extends ReleaseExtensionCommand[Unit]

sealed trait AttachmentRepositoryCommand extends XlrRepositoryCommand[Attachment]

sealed trait CommentRepositoryCommand extends XlrRepositoryCommand[Comment]

sealed trait LinkRepositoryCommand extends XlrRepositoryCommand[Link]

sealed trait PhaseRepositoryCommand extends XlrRepositoryCommand[Phase]

sealed trait ReleaseTriggerRepositoryCommand extends XlrRepositoryCommand[ReleaseTrigger]
