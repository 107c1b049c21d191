/*
 * Reads, creates, updates, renames, deletes and replaces variables that belong either to a release
 * or to the shared GlobalVariables container. Release variables are persisted through
 * xlrRepository commands and looked up through xlrQueries, while global variables go straight
 * through repositoryService. Each mutation first changes the in-memory Release or GlobalVariables,
 * then assigns ids with VariablePersistenceHelper.fixUpVariableIds, then persists. Release-level
 * changes then publish an event on the event bus. Renaming a release variable also rewrites its
 * usages by reloading the release and running replaceVariable.
 */
package com.torrotro.xlrelease.repository

import com.torrotro.deployit.booter.local.utils.Strings
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue
import com.torrotro.xlrelease.domain._
import com.torrotro.xlrelease.domain.events._
import com.torrotro.xlrelease.domain.status.ReleaseStatus
import com.torrotro.xlrelease.domain.variables.{GlobalVariables, Variable}
import com.torrotro.xlrelease.events.XLReleaseEventBus
import com.torrotro.xlrelease.service.{ArchivingService, CiIdService}
import com.torrotro.xlrelease.variable.{VariableHelper, VariablePersistenceHelper}
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Repository

import scala.collection.JavaConverters._

@Repository
class Variables @Autowired()(repositoryService: RepositoryService,
                             xlrRepository: XlrRepository,
                             xlrQueries: XlrQueries,
                             archivingService: ArchivingService,
                             ciIdService: CiIdService,
                             taskBackup: TaskBackup,
                             eventBus: XLReleaseEventBus) extends Logging {

  /**
   * Lookup falls through global id, then a live release variable, then the archive, and throws
   * NotFoundException when all three miss; findById, by contrast, only routes by id and never
   * consults the archive.
   */
  def findByIdIncludingArchived(variableId: String): Variable = {
    if (VariableHelper.isGlobalVariableId(variableId)) findGlobalVariableById(variableId)
    else if (xlrQueries.query(VariableExistsQuery(variableId))) findById(variableId)
    else if (archivingService.exists(variableId)) archivingService.getVariable(variableId)
    else throw new NotFoundException(s"Variable [$variableId] does not exist in the repository or archive")
  }

  def findById(variableId: String): Variable = {
    if (VariableHelper.isGlobalVariableId(variableId)) findGlobalVariableById(variableId)
    else findReleaseVariableById(variableId)
  }

  private def findReleaseVariableById(variableId: String) = xlrRepository.handle(VariableGetCommand(variableId))

  private def findGlobalVariableById(variableId: String) = repositoryService.read(variableId).asInstanceOf[Variable]

  /**
   * A blank name short-circuits to null without querying, so callers must handle a null result.
   */
  def findByKey(variableName: String, releaseId: String): Variable = {
    if (Strings.isNotBlank(variableName)) xlrQueries.query(VariableFindByKeyQuery(variableName, releaseId))
    else null
  }

  def addVariable(release: Release, variable: Variable): Variable = {
    logger.debug(s"Adding new variable with key [${variable.getKey}] to release [${release.getId}]")
    // The variable is attached to the release before fixUpVariableIds runs, so it receives an id
    // under the release id before the create command persists it.
    release.addVariable(variable)
    VariablePersistenceHelper.fixUpVariableIds(release.getId, release.getVariables, ciIdService)
    val created = xlrRepository.handle(VariableCreateCommand(variable, release))
    eventBus.publish(new ReleaseVariableCreatedEvent(variable))
    created
  }

  def updateReleaseVariables(release: Release, variables: java.util.List[Variable]): Release = {
    val originalVariables = release.getVariables
    // Deleted variables are the set difference of old and new lists, relying on Variable equality;
    // for example, old {a, b, c} and new {a, c} give deleted {b}.
    val deletedVariables = originalVariables.asScala.toSet -- variables.asScala.toSet
    updateReleaseVariables(release, variables, deletedVariables.toSeq.asJava)
  }

  def updateReleaseVariables(release: Release, variables: java.util.List[Variable], deletedVariables: java.util.List[Variable]): Release = {
    // The original list is captured before setVariables so the published event can carry both the
    // old and the new variables.
    val originalVariables = release.getVariables
    release.setVariables(variables)
    VariablePersistenceHelper.fixUpVariableIds(release.getId, release.getVariables, ciIdService)
    val updated = xlrRepository.handle(VariablesUpdateCommand(release, deletedVariables))
    eventBus.publish(new ReleaseVariablesUpdatedEvent(originalVariables, variables))
    updated
  }

  /**
   * Order matters: validate, reject type changes, enforce rename rules, persist, publish, and only
   * then rewrite usages of the old key.
   */
  def updateVariable(release: Release, updated: Variable): Variable = {
    logger.debug(s"Updating variable [${updated.getId}]")
    updated.checkValidity()

    val current = findById(updated.getId)
    checkSameType(current, updated)

    if (current.getKey != updated.getKey) {
      // Keys can only change while the release is a TEMPLATE or PLANNED; any other status throws
      // IllegalStateException.
      if (release.getStatus != ReleaseStatus.TEMPLATE && release.getStatus != ReleaseStatus.PLANNED) {
        throw new IllegalStateException(s"Cannot rename variable ${updated.getId} of an already started release")
      }
      // Renaming fails if any variable in the release already has the new key.
      checkRenameValidity(release.getVariables.asScala.toSeq, current, updated)
    }

    val updatedVariable = updateVariableAndProvider(release.getId, current, updated)
    eventBus.publish(new ReleaseVariableUpdatedEvent(current, updated))

    // Points all usages of the old key to the renamed variable
    def replaceVariableUsages(oldVariable: Variable, updatedVariable: Variable): Unit = {
      val replacement = new VariableOrValue
      replacement.setVariable(updated.getKey)
      // The release is reloaded after the variable update so replaceVariable works on persisted
      // state, matching references by the old variable's key.
      val updatedRelease = xlrRepository.handle(ReleaseGetCommand(release.getId, Integer.MAX_VALUE))
      replaceVariable(updatedRelease, oldVariable, replacement)
    }

    if (current.getKey != updated.getKey) {
      replaceVariableUsages(current, updatedVariable)
    }

    updatedVariable
  }

  /**
   * Never returns null: a missing container yields a fresh empty GlobalVariables.
   */
  def findGlobalVariablesOrEmpty(): GlobalVariables = findGlobalVariablesOption().getOrElse(new GlobalVariables())

  private def findGlobalVariablesOption(): Option[GlobalVariables] = {
    try {
      Option(findGlobalVariables())
    } catch {
      // Only NotFoundException is swallowed; other repository failures still propagate, and a null
      // read also becomes None through Option.
      case _: NotFoundException => None
    }
  }

  private def findGlobalVariables() = repositoryService.read(GlobalVariables.GLOBAL_VARIABLES_ID).asInstanceOf[GlobalVariables]

  /**
   * Unlike findGlobalVariablesOrEmpty, this throws NotFoundException when the container does not
   * exist. The new variable and its value provider, if any, are created in one call, then the
   * container is updated and the variable is read back.
   */
  def addGlobalVariable(v: Variable): Variable = {
    logger.debug(s"Adding new global variable with key [${v.getKey}]")
    val globalVars = findGlobalVariables()
    val newVariable = globalVars.addVariable(v)
    VariablePersistenceHelper.fixUpVariableIds(globalVars.getId, globalVars.getVariables, ciIdService)
    repositoryService.create((List(newVariable) ++ Option(newVariable.getValueProvider).toSeq).toArray: _*)
    repositoryService.update(globalVars)
    repositoryService.read(newVariable.getId, false)
  }

  /**
   * Global variables publish no event and get no usage rewrite on rename; only uniqueness among
   * global keys and an unchanged type are enforced.
   */
  def updateGlobalVariable(updated: Variable): Variable = {
    logger.debug(s"Updating global variable [${updated.getId}]")
    updated.checkGlobalVariableValidity()

    val current = findGlobalVariableById(updated.getId)
    checkSameType(current, updated)

    val globalVars = findGlobalVariables()

    if (current.getKey != updated.getKey) {
      checkRenameValidity(globalVars.getVariables.asScala.toSeq, current, updated)
    }

    updateVariableAndProvider(globalVars.getId, current, updated)
  }

  def deleteGlobalVariable(variableId: String): Unit = {
    logger.debug(s"Deleting global variable [$variableId]")
    repositoryService.delete(variableId)
  }

  def deleteVariable(release: Release, variableId: String): Unit = {
    // clear the task backups
    val changes = release.removeVariable(variableId)
    // Removing the variable from the release yields the updated items and removed ids that the
    // delete command persists; each user input task's backup also drops the variable.
    release.getAllUserInputTasks.forEach(task => taskBackup.removeVariable(task, variableId))

    // Loaded before the delete command runs, so the event can still carry the variable read from
    // the repository.
    val variable = findById(variableId)
    xlrRepository.handle(VariableDeleteCommand(release, changes.getUpdatedItems.asScala, changes.getRemovedIds.asScala))
    eventBus.publish(new ReleaseVariableDeletedEvent(variable))
  }

  def replaceVariable(release: Release, variable: Variable, replacement: VariableOrValue) {
    // Normalize replacement
    if (replacement.getVariable == null && replacement.getValue == null) {
      // With neither a variable nor a value supplied, the replacement becomes the variable type's
      // empty value; a variable name is formatted with variable syntax if needed.
      replacement.setValue(variable.getEmptyValue)
    }
    if (replacement.getVariable != null) {
      replacement.setVariable(VariableHelper.formatVariableIfNeeded(replacement.getVariable))
    }

    val cis = for {
      varRef <- release.collectVariableReferences.asScala
      // Keys are compared with the variable syntax stripped, so references written with and
      // without that syntax both match.
      if VariableHelper.withoutVariableSyntax(varRef.getKey) == VariableHelper.withoutVariableSyntax(variable.getKey)
      up <- varRef.getUsagePoints.asScala
      u <- updateUsagePoint(up, variable, replacement)
    } yield u

    // Variables built by scanning the release are persisted together with the changed items in a
    // single replace command.
    val newVariables = VariablePersistenceHelper.scanAndBuildNewVariables(release, release, ciIdService).asScala.toSeq

    xlrRepository.handle(VariableReplaceCommand(release, newVariables, cis))
    eventBus.publish(new ReleaseVariableReplacedEvent(variable, replacement))
  }

  private def checkRenameValidity(variables: Seq[Variable], current: Variable, updated: Variable): Unit = {
    if (variables.map(_.getKey).contains(updated.getKey)) {
      throw new IllegalArgumentException(s"Cannot rename variable ${updated.getId} from ${current.getKey}" +
        s" to ${updated.getKey} because ${updated.getKey} already exists")
    }
  }

  private def checkSameType(current: Variable, updated: Variable): Unit = {
    if (current.getType != updated.getType) {
      throw new IllegalArgumentException(s"Cannot change type of variable ${updated.getId} from ${current.getType} to ${updated.getType}")
    }
  }

  /**
   * Compares the kind of each type's "value" property, links any value provider back to its
   * variable, and assigns ids. Release parents persist through a command; global parents go
   * through repositoryService and the variable is read back.
   */
  private def updateVariableAndProvider(parentId: String, current: Variable, updated: Variable): Variable = {
    // Do not allow variable type changes.
    val currentValueType = current.getType.getDescriptor.getPropertyDescriptor("value")
    val updatedValueType = updated.getType.getDescriptor.getPropertyDescriptor("value")

    if (currentValueType.getKind != updatedValueType.getKind) {
      throw new IllegalArgumentException(s"Cannot change type of variable from ${current.getType} to ${updated.getType}")
    }

    if (updated.getValueProvider != null) {
      updated.getValueProvider.setVariable(updated)
    }

    VariablePersistenceHelper.fixUpVariableIds(parentId, List(updated).asJava, ciIdService)

    if (Ids.isReleaseId(parentId)) {
      xlrRepository.handle(VariableUpdateCommand(current, updated))
    } else {
      if (updated.getValueProvider != null) {
        repositoryService.createOrUpdate(updated.getValueProvider)
      }
      repositoryService.update(updated)
      // A provider that the update removed is deleted so it is not left orphaned in the
      // repository.
      if (updated.getValueProvider == null && current.getValueProvider != null) {
        repositoryService.delete(current.getValueProvider.getId)
      }

      repositoryService.read(updated.getId, false)
    }
  }

  private def updateUsagePoint(up: variables.reference.UsagePoint, variable: Variable, replacement: VariableOrValue) =
    // Collecting into a Set removes duplicate items returned by one usage point.
    up.replaceVariable(variable, replacement).asScala.toSet
}
