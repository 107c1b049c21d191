/*
 * Keeps an audit trail for remote job runners by listening to configuration events. Creating or
 * deleting a RemoteJobRunner writes an audit record holding a JSON snapshot of the runner, with
 * its registry settings embedded. Updating a runner writes a record only when a watched field
 * differs from the latest stored snapshot. Updating registry settings writes an update record for
 * each runner whose registry settings carry the same id. Each record stores the name of the
 * current authenticated user, or null when there is none.
 */
package com.torrotro.xlrelease.scheduler.events.handlers

import com.torrotro.deployit.security.Permissions
import com.torrotro.xlrelease.domain.events._
import com.torrotro.xlrelease.domain.runner.{RemoteJobRunner, RemoteRunnerRegistrySettings, RunnerAuditEventType}
import com.torrotro.xlrelease.events.{EventListener, Subscribe}
import com.torrotro.xlrelease.repository.{JobRunnerRepository, RunnerAuditRepository}
import com.torrotro.xlrelease.serialization.json.jackson.CustomJsonMapper
import com.torrotro.xlrelease.serialization.json.utils.CiSerializerHelper
import grizzled.slf4j.Logging
import org.springframework.stereotype.Service
import tools.jackson.databind.node.ObjectNode

import java.util.Date
import scala.jdk.CollectionConverters._

@Service
@EventListener
class RunnerAuditEventHandler(runnerAuditRepository: RunnerAuditRepository, jobRunnerRepository: JobRunnerRepository) extends Logging {

  /**
   * Built once and reused to parse, merge and re-serialise the JSON snapshots.
   */
  private val objectMapper = CustomJsonMapper.builder().build()

  @Subscribe
  def onRunnerConfigurationEvent(event: ConfigurationEvent): Unit = {
    // Both subscribers receive the same ConfigurationEvent type, and each acts only on its own
    // configuration class, so neither handles the other's events.
    event match {
      case created: ConfigurationCreatedEvent if created.conf.isInstanceOf[RemoteJobRunner] =>
        val runner = created.conf.asInstanceOf[RemoteJobRunner]
        persistAuditRecord(runner, RunnerAuditEventType.CREATE)

      case updated: ConfigurationUpdatedEvent if updated.updated.isInstanceOf[RemoteJobRunner] =>
        val runner = updated.updated.asInstanceOf[RemoteJobRunner]
        // Comparing against the newest stored snapshot means a save that leaves every watched
        // field unchanged adds no record.
        if (hasAuditableChanges(runner)) {
          persistAuditRecord(runner, RunnerAuditEventType.UPDATE)
        }

      case deleted: ConfigurationDeletedEvent if deleted.conf.isInstanceOf[RemoteJobRunner] =>
        val runner = deleted.conf.asInstanceOf[RemoteJobRunner]
        persistAuditRecord(runner, RunnerAuditEventType.DELETE)

      case _ => // ignore other config events
    }
  }

  @Subscribe
  def onRegistrySettingsEvent(event: ConfigurationEvent): Unit = {
    event match {
      case updated: ConfigurationUpdatedEvent if updated.updated.isInstanceOf[RemoteRunnerRegistrySettings] =>
        val settings = updated.updated.asInstanceOf[RemoteRunnerRegistrySettings]
        // These runners did not change themselves, but their snapshots embed the settings, so each
        // gets an UPDATE record without the change check.
        val affectedRunners = findRunnersWithRegistrySettings(settings.getId)
        affectedRunners.foreach { runner =>
          persistAuditRecord(runner, RunnerAuditEventType.UPDATE)
        }

      case _ => // ignore other events
    }
  }

  private def findRunnersWithRegistrySettings(settingsId: String): Seq[RemoteJobRunner] = {
    // Loads every job runner and filters in memory; runners without registry settings never match.
    jobRunnerRepository.findAll().asScala.toSeq.collect {
      case runner: RemoteJobRunner if runner.getRegistrySettings != null && runner.getRegistrySettings.getId == settingsId =>
        runner
    }
  }

  private def persistAuditRecord(runner: RemoteJobRunner, eventType: RunnerAuditEventType): Unit = {
    val changedBy = currentUser
    val contentJson = buildSnapshotJson(runner)
    // The timestamp is taken when the record is written.
    runnerAuditRepository.create(runner.getId, eventType, changedBy, new Date(), contentJson)
  }

  private def buildSnapshotJson(runner: RemoteJobRunner): String = {
    val runnerJson = CiSerializerHelper.serialize(runner)
    val registrySettings = runner.getRegistrySettings
    if (registrySettings != null) {
      // The runner's JSON is assumed to be an object; set adds the registrySettings field, or
      // replaces it if the runner's own JSON already has one.
      val rootNode = objectMapper.readTree(runnerJson).asInstanceOf[ObjectNode]
      val registryNode = objectMapper.readTree(CiSerializerHelper.serialize(registrySettings))
      rootNode.set("registrySettings", registryNode)
      objectMapper.writeValueAsString(rootNode)
    } else {
      runnerJson
    }
  }

  private def hasAuditableChanges(runner: RemoteJobRunner): Boolean = {
    runnerAuditRepository.findLatestByRunnerId(runner.getId) match {
      // With no earlier record, for example a runner created before auditing, any update counts as
      // a change.
      case None => true
      case Some(lastRecord) =>
        // The stored snapshot may include the merged registrySettings field that buildSnapshotJson
        // added.
        val previous = CiSerializerHelper.deserialize(lastRecord.contentJson, null).asInstanceOf[RemoteJobRunner]
        hasAuditableFieldDifferences(runner, previous)
    }
  }

  private def hasAuditableFieldDifferences(current: RemoteJobRunner, previous: RemoteJobRunner): Boolean = {
    // In Scala, != on references calls equals, so collections, metadata and registry settings are
    // compared by their own equality.
    current.getRunnerName != previous.getRunnerName ||
      current.isEnabled != previous.isEnabled ||
      current.getVersion != previous.getVersion ||
      current.getCapabilities != previous.getCapabilities ||
      current.getCapacity != previous.getCapacity ||
      current.getEvictionTime != previous.getEvictionTime ||
      current.getIdleTimeToLive != previous.getIdleTimeToLive ||
      current.getMetadata != previous.getMetadata ||
      current.getRegistrySettings != previous.getRegistrySettings
  }

  private def currentUser: String = {
    try {
      // Any exception while reading the authentication yields null, so the audit write still
      // proceeds without a user.
      Option(Permissions.getAuthentication).map(_.getName).orNull
    } catch {
      case _: Exception => null
    }
  }
}
