package com.torrotro.xlrelease.actors.initializer

import java.util.Date
import java.util.concurrent.{Executors, TimeUnit}

import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.repository.query.ArchivingReleasesStrategy
import com.torrotro.xlrelease.repository.{ReleaseGetCommand, XlrRepository}
import com.torrotro.xlrelease.service.{ArchivingService, DependencyArchivingStrategy}
import grizzled.slf4j.Logging
import jakarta.annotation.PreDestroy
import org.springframework.stereotype.Component

import scala.util.control.NonFatal

/**
 * Starts the archiving: at start and then at every interval of the settings, the completed and
 * aborted releases that ended longer ago than the age of the settings move from the store into the
 * archive.
 */
@Component
class ArchivingInitializer(xlrConfig: XlrConfig,
                           archivingReleasesStrategy: ArchivingReleasesStrategy,
                           archivingService: ArchivingService,
                           dependencyArchivingStrategy: DependencyArchivingStrategy,
                           xlrRepository: XlrRepository) extends Logging {

  private val PageSize = 100

  private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable =>
    val thread = new Thread(runnable, "archiving")
    thread.setDaemon(true)
    thread
  }

  def initialize(): Unit = {
    val interval = xlrConfig.archiving.interval.toMillis
    // A run that fails is logged; the next one comes at the next interval all the same.
    scheduler.scheduleWithFixedDelay(() => try archiveReleases() catch {
      case NonFatal(e) => logger.error("Archiving releases failed", e)
    }, 0, interval, TimeUnit.MILLISECONDS)
  }

  /** Archives every release that is due now, a page at a time; returns how many. */
  def archiveReleases(): Int = {
    val before = new Date(System.currentTimeMillis - xlrConfig.archiving.releaseAge.toMillis)
    Iterator.continually(archivingReleasesStrategy.findArchivableReleases(before, PageSize)).takeWhile(_.nonEmpty).map(_.map(archive).size).sum
  }

  /** Writes the release into the archive, unless a former run did, then takes it out of the store. */
  private def archive(releaseId: String): Unit = {
    val release = xlrRepository.handle(ReleaseGetCommand(releaseId))
    dependencyArchivingStrategy.archiveAllOutgoingDependencies(release)
    if (!archivingService.exists(releaseId)) archivingService.archive(release)
    archivingReleasesStrategy.postProcessArchivedRelease(releaseId)
    logger.info(s"Archived release $releaseId")
  }

  @PreDestroy
  def stop(): Unit = scheduler.shutdownNow()
}
