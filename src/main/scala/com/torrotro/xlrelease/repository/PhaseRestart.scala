/*
 * Declares restarting and restoring of release phases, with helpers that choose which phases to
 * restore, check whether a task may be restarted from, and pair original plan items with their
 * restored copies. Phases are paired by position and their tasks by id with the phase prefix
 * removed.
 */
package com.torrotro.xlrelease.repository

import java.util

import com.google.common.annotations.VisibleForTesting
import com.torrotro.xlrelease.domain.{Phase, PlanItem, Release, Task}
import com.torrotro.xlrelease.security.PermissionChecker
import java.util.{List => JavaList}

import com.google.common.base.Preconditions.checkState
import com.torrotro.xlrelease.repository.CiHelper.TO_ID

import scala.collection.JavaConverters._

trait PhaseRestart {
  def restartPhases(releaseId: String, phaseId: String, taskId: String, phaseVersion: PhaseVersion): Release

  def restorePhases(phasesToRestore: util.List[Phase]): util.List[Phase]
}

object PhaseRestart {
  /**
   * Returns the phases from the given one through the current one, inclusive: with the given phase
   * at index 1 and the current at 3, slice(1, 4) yields three phases. Each failed require throws
   * IllegalArgumentException.
   */
  @VisibleForTesting private[repository] def getPhasesToRestore(release: Release, phaseId: String): JavaList[Phase] = {
    require(release hasPhase phaseId, s"Phase with id $phaseId not found in release '${release.getTitle}'.")
    require(release.hasCurrentPhase, s"Release '${release.getTitle}' must have a current phase in order to restart phases")
    val firstPhaseToRestore = release.getPhase(phaseId)
    val firstPhaseToRestoreIndex = release.getPhases.indexOf(firstPhaseToRestore)
    val currentPhaseIndex = release.getPhases.indexOf(release.getCurrentPhase)
    require(currentPhaseIndex >= firstPhaseToRestoreIndex, "Can't restore a phase that is after the current phase.")
    release.getPhases.asScala.slice(firstPhaseToRestoreIndex, currentPhaseIndex + 1).asJava
  }

  def checkIfPhaseCanBeRestartedFrom(task: Task, phase: Phase, permissions: PermissionChecker) {
    // With no task, no check is made.
    if (task == null) return

    checkState(task.isDone || task.isActive, "You can not restart from a task that hasn't been started", null)
    // Tasks before the restart point will be skipped, so update permission is checked for each of
    // them. If the task isn't in the phase, indexOf gives -1 and the loop does not run.
    val taskIndexToRestartFrom: Int = phase.getTasks.asScala.map(TO_ID.apply).indexOf(task.getId)
    for (i <- 0 until taskIndexToRestartFrom) {
      val taskToSkip: Task = phase.getTasks.get(i)
      permissions.checkHasPermissionsToUpdateTask(taskToSkip)
    }
  }

  def buildOriginToRestored(phasesToRestore: Seq[Phase], restoredPhases: Seq[Phase]): Map[PlanItem, PlanItem] = {
    def originToRestoredTasks(originalPhase: Phase, restoredPhase: Phase): Seq[(Task, Task)] = {

      val phaselessTaskIdsToOriginalTasks: Map[String, Task] = originalPhase.getAllTasks.asScala.map { task =>
        computePhaselessTaskId(task.getId) -> task
      }.toMap

      restoredPhase.getAllTasks.asScala.flatMap { restoredTask =>
        val phaselessTaskId = computePhaselessTaskId(restoredTask.getId)
        phaselessTaskIdsToOriginalTasks.get(phaselessTaskId).map((_, restoredTask))
      }.toSeq
    }

    // zip pairs phases by position and drops the extra items of the longer sequence; restored
    // tasks with no matching original task are left out.
    val zipped = phasesToRestore.zip(restoredPhases)
    zipped.flatMap {
      case (original, restored) =>
        (original -> restored) +: originToRestoredTasks(original, restored)
    }.toMap
  }

  // Strips the phase id prefix and the following separator from the task id
  @VisibleForTesting private[repository] def computePhaselessTaskId(taskId: String) = taskId.substring(Ids.phaseIdFrom(taskId).length + 1)
}
