package com.torrotro.xlrelease.repository.query

import java.util.Date

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import com.torrotro.xlrelease.domain.Release
import com.torrotro.xlrelease.domain.status.ReleaseStatus
import com.torrotro.xlrelease.repository.Releases
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

/**
 * Archiving on the CI store: completed and aborted releases are archivable once they ended before the
 * cut-off date, oldest first; an archived release leaves the store.
 */
@Component
class RepositoryArchivingReleasesStrategy(repositoryService: RepositoryService, releases: Releases) extends ArchivingReleasesStrategy {

  /** Deletes the release from the store; dependencies on it are archived first when it is still referenced. */
  override def postProcessArchivedRelease(releaseId: String): Unit = releases.delete(releaseId)

  override def findArchivableReleases(date: Date, pageSize: Int): Seq[String] =
    Seq(ReleaseStatus.COMPLETED, ReleaseStatus.ABORTED).flatMap { status =>
      repositoryService.listEntities[Release](new SearchParameters().setType(Type.valueOf(classOf[Release])).addProperty("status", status.name).setDepth(0)).asScala
    }.filter(release => release.getEndDate != null && release.getEndDate.before(date)).sortBy(_.getEndDate).take(pageSize).map(_.getId)
}
