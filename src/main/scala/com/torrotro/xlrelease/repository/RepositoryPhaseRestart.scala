package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.xlrelease.domain.status.TaskStatus
import com.torrotro.xlrelease.domain.{Phase, Release, Task}
import com.torrotro.xlrelease.security.PermissionChecker
import com.torrotro.xlrelease.service.CiIdService
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

/**
 * Restarts a release from an earlier phase: copies of the phases from that one through the current
 * one are planned after the current phase; running them is the release's next step. In the first
 * copy, the tasks before the task to restart from are skipped.
 */
@Component
class RepositoryPhaseRestart(xlrRepository: XlrRepository, ciIdService: CiIdService, taskBackup: TaskBackup, permissions: PermissionChecker) extends PhaseRestart {

  override def restartPhases(releaseId: String, phaseId: String, taskId: String, phaseVersion: PhaseVersion): Release = {
    val release = xlrRepository.handle(ReleaseGetCommand(releaseId))
    val phasesToRestore = PhaseRestart.getPhasesToRestore(release, phaseId)
    val task = Option(taskId).map(release.getTask).orNull
    PhaseRestart.checkIfPhaseCanBeRestartedFrom(task, release.getPhase(phaseId), permissions)
    val restored = restorePhases(phasesToRestore)
    if (phaseVersion == PhaseVersion.ORIGINAL) {
      PhaseRestart.buildOriginToRestored(phasesToRestore.asScala.toSeq, restored.asScala.toSeq).foreach {
        case (original: Task, copy: Task) => taskBackup.restoreTask(copy, original.getId, inMemory = true)
        case _ =>
      }
    }
    if (task != null) {
      val copies = restored.get(0).getTasks.asScala
      copies.take(copies.indexWhere(copy => Ids.getName(copy.getId) == Ids.getName(task.getId)).max(0)).foreach(_.setStatus(TaskStatus.SKIPPED))
    }
    restored.forEach(phase => xlrRepository.handle(PhaseCreateCommand(phase, release, new util.ArrayList())))
    release
  }

  /** Puts planned copies of the phases, with new ids, after the last of them. */
  override def restorePhases(phasesToRestore: util.List[Phase]): util.List[Phase] = {
    val release = phasesToRestore.get(0).getRelease
    var position = release.getPhases.indexOf(phasesToRestore.get(phasesToRestore.size - 1))
    phasesToRestore.asScala.map { phase =>
      val copy = CiCloneHelper.cloneCi(phase)
      copy.resetToPlanned()
      CiHelper.eraseTokens(copy)
      CiHelper.rewriteWithNewId(copy, ciIdService.getUniqueId(Type.valueOf(classOf[Phase]), release.getId))
      position += 1
      release.addPhase(copy, position)
      copy
    }.asJava
  }
}
