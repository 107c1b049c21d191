package com.torrotro.xlrelease.service

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import com.torrotro.xlrelease.domain.{Dependency, GateTask, Release}
import com.torrotro.xlrelease.repository.{DependenciesArchiveCommand, Ids, XlrRepository}
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._

/**
 * Archives dependencies in the store: an archived dependency keeps its target's id instead of a
 * reference to it.
 */
@Component
class RepositoryDependencyArchivingStrategy(repositoryService: RepositoryService, xlrRepository: XlrRepository) extends DependencyArchivingStrategy {

  /** Archives the dependencies of other releases on the release or on anything in it. */
  override def archiveAllIncomingDependencies(releaseId: String): Unit = {
    def inRelease(id: String) = id == releaseId || id.startsWith(releaseId + "/")
    repositoryService.listEntities[Dependency](new SearchParameters().setType(Type.valueOf(classOf[Dependency])).setDepth(1)).asScala
      .filter(dependency => dependency.getTarget != null && inRelease(dependency.getTarget.getId) && !inRelease(dependency.getId))
      .groupBy(dependency => Ids.releaseIdFrom(dependency.getId))
      .foreach { case (gateReleaseId, dependencies) =>
        xlrRepository.handle(DependenciesArchiveCommand(repositoryService.read[Release](gateReleaseId, 0), dependencies.toSeq))
      }
  }

  /** Archives the dependencies of the release's gates. */
  override def archiveAllOutgoingDependencies(release: Release): Unit = {
    val dependencies = release.getAllTasks.asScala.toSeq.collect { case gate: GateTask => gate.getDependencies.asScala }.flatten
    if (dependencies.nonEmpty) xlrRepository.handle(DependenciesArchiveCommand(release, dependencies))
  }
}
