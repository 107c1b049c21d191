package com.torrotro.xlrelease.osgi

import java.io.File
import java.nio.file.{Files, Paths}
import java.util

import com.torrotro.xlrelease.booter.XlrBooter
import com.torrotro.plugin.manager.PluginId
import com.torrotro.plugin.manager.config.ConfigWrapper
import com.torrotro.plugin.manager.rest.api.PluginSource
import com.torrotro.xlrelease.booter.osgi.{OsgiBundleDetector, OsgiServiceWhiteboard}
import grizzled.slf4j.Logging
import org.springframework.context.SmartLifecycle
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._
import scala.collection.mutable
import scala.util.Try

object OsgiRuntimeLifecycleManager {
  private[osgi] final case class PluginCoordinates(name: String, version: String)
  private[osgi] final case class PersistedBundleCandidate(source: PluginSource.Value, file: File, coordinates: PluginCoordinates)
  private[osgi] final case class ReinstallOutcome(installedAny: Boolean, changed: Boolean) {
    def shouldReboot: Boolean = installedAny && changed
  }
}

/**
 * Spring component that owns the lifecycle of the embedded OSGi runtime and all
 * attached whiteboard service participants.
 */
@Component
class OsgiRuntimeLifecycleManager(osgiRuntimeService: OsgiRuntimeService,
                                  xlrBooter: XlrBooter,
                                  whiteboards: util.List[OsgiServiceWhiteboard])
  extends SmartLifecycle
    with Logging {

  import OsgiRuntimeLifecycleManager._

  /**
   * Volatile because isRunning reads it without taking the lock.
   */
  @volatile private var running = false
  @volatile private var lastAppliedBundleFingerprint: Option[String] = None

  private def startRuntime(): Unit = {
    osgiRuntimeService.start()

    whiteboards.asScala.foreach { whiteboard =>
      // A failing whiteboard is logged and skipped, so the other whiteboards and the bundle
      // reinstall still run.
      try {
        whiteboard.attach(osgiRuntimeService.getBundleContext)
      } catch {
        case ex: Exception =>
          logger.error(s"Failed to attach OSGi whiteboard ${whiteboard.getClass.getName}", ex)
      }
    }

    val reinstallOutcome = reinstallPersistedOsgiBundles(osgiRuntimeService)
    if (reinstallOutcome.shouldReboot) {
      // Bundles were installed and the selected persisted artifacts changed since the last run.
      xlrBooter.reboot()
    }
  }

  private def stopRuntime(): Unit = {
    whiteboards.asScala.foreach { whiteboard =>
      // Whiteboards detach before the runtime stops, while the bundle context still exists.
      try {
        whiteboard.detach()
      } catch {
        case ex: Exception =>
          logger.error(s"Failed to detach OSGi whiteboard ${whiteboard.getClass.getName}", ex)
      }
    }

    osgiRuntimeService.stop()
  }

  override def start(): Unit = synchronized {
    if (!running) {
      startRuntime()
      // Set only after startRuntime returns. If it throws, running stays false and a later start
      // retries from the beginning.
      running = true
    }
  }

  override def stop(): Unit = synchronized {
    if (running) {
      stopRuntime()
      running = false
    }
  }

  override def stop(callback: Runnable): Unit = {
    try {
      stop()
    } finally {
      // The callback runs even if stop throws, so Spring is always told that shutdown finished.
      callback.run()
    }
  }

  override def isRunning(): Boolean = running

  override def getPhase(): Int = 0

  /**
   * Spring never starts this bean on its own, so start must be called explicitly.
   */
  override def isAutoStartup(): Boolean = false

  /**
   * Reinstalls persisted OSGi bundles from source priority order.
   *
   * LOCAL bundles shadow XLR_OFFICIAL bundles when a plugin of the same name exists in both sources.
   * The selected bundles are installed into the OSGi runtime, and the outcome reports whether the
   * selected artifacts changed since the last reinstall.
   */
  private[osgi] def reinstallPersistedOsgiBundles(svc: OsgiRuntimeService): ReinstallOutcome = {
    val candidates = selectBundlesBySourcePriority()
    candidates.foreach(candidate => installPersistedBundle(svc, candidate))

    // No candidates gives None rather than a fingerprint of an empty list. Going from some bundles
    // to none counts as changed, but installedAny stays false, so no reboot follows.
    val fingerprint = if (candidates.nonEmpty) Some(fingerprintOf(candidates)) else None
    // The fingerprint starts as None, so the first reinstall that selects any bundle counts as
    // changed.
    val changed = lastAppliedBundleFingerprint != fingerprint
    lastAppliedBundleFingerprint = fingerprint
    ReinstallOutcome(installedAny = candidates.nonEmpty, changed = changed)
  }

  /**
   * Lists files under a persisted plugin source directory.
   */
  private[osgi] def listPluginFiles(source: PluginSource.Value): List[File] =
    // listFiles returns null when the directory is missing or unreadable, so that case becomes an
    // empty list. The path is relative to the process working directory.
    Option(Paths.get("plugins", source.toString).toFile.listFiles()).toList.flatten

  /**
   * Returns whether the file extension is supported by plugin-manager config handling.
   */
  private[osgi] def isValidPluginExtension(file: File): Boolean =
    ConfigWrapper.isValidExtension(file.getName)

  /**
   * Returns whether the file is a valid OSGi bundle.
   */
  private[osgi] def isOsgiBundle(file: File): Boolean = OsgiBundleDetector.isOsgiBundle(file)

  /**
   * Extracts plugin coordinates from a persisted artifact file path.
   */
  private[osgi] def coordinatesFor(file: File): Option[PluginCoordinates] =
    // Try turns a parse failure into None instead of aborting the whole reinstall.
    Try(PluginId.LocalFile(file.toPath))
      .toOption
      .map { id =>
        PluginCoordinates(
          name = id.name,
          version = id.version.map(_.id).getOrElse("")
        )
      }

  /**
   * Installs one persisted bundle file into the OSGi runtime.
   */
  private[osgi] def installPersistedBundle(svc: OsgiRuntimeService, candidate: PersistedBundleCandidate): Unit = {
    val pluginId = PluginId.LocalFile(candidate.file.toPath)
    svc.installBundle(pluginId, Files.readAllBytes(candidate.file.toPath))
  }

  /**
   * Selects install candidates from the persisted plugin sources in priority order.
   *
   * Files are filtered by extension and OSGi bundle detection. Files with unparsable coordinates are skipped.
   */
  private def selectBundlesBySourcePriority(): List[PersistedBundleCandidate] = {
    // Use immutable list ordering as source priority: first source wins on key conflicts.
    val preferredSources = List(PluginSource.LOCAL, PluginSource.XLR_OFFICIAL)
    // Keep deterministic order in selected output while applying map-like lookup by plugin name,
    // the key under which bundles are installed.
    val selected = mutable.LinkedHashMap[String, PersistedBundleCandidate]()

    preferredSources.foreach { source =>
      listPluginFiles(source)
        .filter(file => isValidPluginExtension(file) && isOsgiBundle(file))
        .sortBy(_.getName)
        .foreach { file =>
          val candidateOpt = toCandidate(source, file)
          // Keep the first artifact per name because sources are iterated by descending priority.
          candidateOpt match {
            case Some(candidate) =>
              selected.get(candidate.coordinates.name) match {
                case Some(existing) =>
                  logger.info(s"Skipping persisted OSGi bundle ${file.getName} from source $source; using source ${existing.source}")
                case None =>
                  selected.put(candidate.coordinates.name, candidate)
              }
            // The unparsable file was already logged in toCandidate.
            case None => ()
          }
        }
    }

    selected.values.toList
  }

  /**
   * Builds a persisted bundle candidate from a source file.
   *
   * Returns None when plugin coordinates cannot be determined from the file.
   */
  private def toCandidate(source: PluginSource.Value, file: File): Option[PersistedBundleCandidate] =
    coordinatesFor(file)
      .map(coordinates => PersistedBundleCandidate(source, file, coordinates))
      .orElse {
        logger.warn(s"Skipping persisted OSGi bundle ${file.getAbsolutePath} due to unparsable plugin id")
        None
      }

  private def fingerprintOf(candidates: List[PersistedBundleCandidate]): String = {
    // Size and modification time are included so that replacing a file under the same name still
    // changes the fingerprint. An entry looks like "LOCAL:foo:1.0:foo-1.0.jar:2048:5000". Sorting
    // makes the result independent of selection order. Files.size throws if a file vanished after
    // listing.
    candidates
      .map { candidate =>
        val size = Files.size(candidate.file.toPath)
        val modified = Files.getLastModifiedTime(candidate.file.toPath).toMillis
        s"${candidate.source}:${candidate.coordinates.name}:${candidate.coordinates.version}:${candidate.file.getName}:$size:$modified"
      }
      .sorted
      .mkString("|")
  }
}
