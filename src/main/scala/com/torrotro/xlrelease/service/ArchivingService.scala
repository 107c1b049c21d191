package com.torrotro.xlrelease.service

import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.xlrelease.domain.variables.Variable
import com.torrotro.xlrelease.domain.{Release, Task}
import org.springframework.stereotype.Service

/**
 * Reads the archive of finished releases. Nothing archives releases yet, so the archive is empty:
 * nothing exists in it and every read of it fails as not found.
 */
@Service
class ArchivingService {

  def exists(ciId: String): Boolean = false

  def existsByName(releaseName: String): Boolean = false

  def getRelease(releaseId: String): Release = notFound(releaseId)

  def getReleaseTitle(releaseId: String): String = notFound(releaseId)

  def getTask(taskId: String): Task = notFound(taskId)

  def getVariable(variableId: String): Variable = notFound(variableId)

  /** Fails when the item is archived, for archived items cannot change. */
  def checkNotArchived(ciId: String): Unit =
    if (exists(ciId)) throw new IllegalStateException(s"[$ciId] is archived and cannot be changed")

  private def notFound(id: String) = throw new NotFoundException("Archived item [%s] not found", id)
}
