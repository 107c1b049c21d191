package com.torrotro.xlrelease.osgi

import com.torrotro.plugin.manager.PluginId
import com.torrotro.xlplatform.synthetic.TypeSpecification
import com.torrotro.xlrelease.booter.XlrBooter
import com.torrotro.xlrelease.booter.osgi.{OsgiBundleTypeSpecificationRepository, OsgiRuntimeControl}
import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.security.authority.TenantAuthority
import com.torrotro.xlrelease.user.User
import com.torrotro.xlrelease.utils.TenantContext
import org.apache.felix.framework.FrameworkFactory
import org.osgi.framework.launch.Framework
import org.osgi.framework.wiring.FrameworkWiring
import org.osgi.framework.{Bundle, BundleContext, BundleException, FrameworkEvent}
import org.osgi.service.component.ComponentContext
import org.osgi.service.component.runtime.ServiceComponentRuntime
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO
import org.osgi.service.log.LogService
import org.osgi.service.log.{LoggerFactory => OsgiLoggerFactory}
import org.osgi.util.function.{Function => OsgiFunction}
import org.osgi.util.promise.{Promise => OsgiPromise}
import org.osgi.util.tracker.ServiceTracker
import org.slf4j.event.Level
import org.slf4j.helpers.BasicMarkerFactory
import org.slf4j.spi.LoggingEventBuilder
import org.slf4j.{Logger, LoggerFactory}
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Component
import tools.jackson.databind.JsonNode

import java.io.{ByteArrayInputStream, File}
import java.util
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import scala.util.Using

/**
 * Vals initialise top to bottom. declarativeServicesPackages must stay above systemPackages, which
 * concatenates it. Every versioned entry reads a jar manifest when this object first loads, so a
 * missing version fails that initialisation and the whole object with it.
 */
object OsgiRuntimeService {

  private val logger = LoggerFactory.getLogger(classOf[OsgiRuntimeService])

  /**
   * Authorities of the system administrator identity under which bundle lifecycle
   * transitions run (see runAsSystem).
   */
  private val authorities: util.List[GrantedAuthority] = util.List.of(
    new SimpleGrantedAuthority("ROLE_ADMIN"),
    new TenantAuthority(TenantContext.SYSTEM_TENANT_ID))

  /**
   * One token instance is shared by every runAsSystem call. Each call places it on a new context.
   */
  private val SYSTEM_ADMIN_AUTHENTICATION = new UsernamePasswordAuthenticationToken(
    User.SYSTEM,
    "",
    authorities
  )

  /**
    * The Declarative Services API packages exported by the host, each stamped with the version advertised
    * by the Export-Package metadata of the jar it is loaded from. Felix SCR requires versions on the
    * system-bundle exports it imports.
    */
  private val declarativeServicesPackages = List(
    versionedExport(classOf[OsgiLoggerFactory], "org.osgi.service.log"),
    versionedExport(classOf[ComponentContext], "org.osgi.service.component"),
    versionedExport(classOf[ServiceComponentRuntime], "org.osgi.service.component.runtime"),
    versionedExport(classOf[ComponentDescriptionDTO], "org.osgi.service.component.runtime.dto"),
    versionedExport(classOf[OsgiPromise[_]], "org.osgi.util.promise"),
    versionedExport(classOf[OsgiFunction[_, _]], "org.osgi.util.function"),
    versionedExport(classOf[ServiceTracker[_, _]], "org.osgi.util.tracker"),
  )

  /** The declarative services packages as a comma-separated string. */
  def declarativeServicesPackagesCsv: String = declarativeServicesPackages.mkString(",")

  /**
    * Builds an "packageName;version=VERSION" system-packages entry, taking the version from the Export-Package
    * metadata of the jar that the given class is loaded from.
    */
  private[osgi] def versionedExport(anchorClass: Class[_], packageName: String): String =
    // Example: a manifest entry org.osgi.util.promise;version="1.3.0" gives
    // org.osgi.util.promise;version=1.3.0.
    s"""$packageName;version=${exportedPackageVersion(anchorClass, packageName)}"""

  private def exportedPackageVersion(anchorClass: Class[_], packageName: String): String = {
    // The anchor class must be loaded from a local jar file. A directory or non-file location
    // fails when opened as a JarFile.
    val jarUrl        = anchorClass.getProtectionDomain.getCodeSource.getLocation
    // Using closes the jar even when one of the checks below throws.
    Using.resource(new java.util.jar.JarFile(new File(jarUrl.toURI))) { jarFile =>
      val manifest          = Option(jarFile.getManifest) getOrElse {
        throw new IllegalStateException(
          s"Jar $jarUrl has no manifest; cannot determine exported package versions required by Felix SCR")
      }
      val exportPackageHeader = manifest.getMainAttributes.getValue("Export-Package")
      if (exportPackageHeader == null) {
        throw new IllegalStateException(
          s"Jar $jarUrl has no Export-Package header; cannot determine exported package versions required by Felix SCR")
      }
      parseExportedPackageVersion(exportPackageHeader, packageName).getOrElse {
        throw new IllegalStateException(
          s"Package $packageName has no version attribute in the Export-Package header of $jarUrl " +
            s"(header: $exportPackageHeader) - Felix SCR requires it, see declarativeServicesPackages")
      }
    }
  }

  /**
    * Extracts the `version` attribute of `packageName` from an OSGi Export-Package header. Commas inside
    * a double-quoted attribute value (e.g. a multi-version range) are part of that value, not separators,
    * and are not split on.
    */
  private[osgi] def parseExportedPackageVersion(exportPackageHeader: String, packageName: String): Option[String] =
    // Example: header org.slf4j;version="2.0.9",org.slf4j.spi;version="2.0.9" with packageName
    // org.slf4j gives Some(2.0.9). The name must match the first field exactly, so org.slf4j.spi
    // is not taken for org.slf4j. The first matching clause wins.
    splitOutsideQuotes(exportPackageHeader, ',')
      .map(_.trim)
      .map(clause => splitOutsideQuotes(clause, ';').map(_.trim))
      .find(_.headOption.contains(packageName))
      .flatMap { fields =>
        fields.drop(1)
          .find(_.startsWith("version="))
          .map(_.stripPrefix("version=").stripPrefix("\"").stripSuffix("\""))
      }

  /**
   * Example: a;version="[1,2)",b with ',' gives a;version="[1,2)" and b. Quote characters are kept
   * in the parts. The trailing part is always added, so an empty header yields one empty string.
   */
  private def splitOutsideQuotes(header: String, separator: Char): List[String] = {
    val parts = List.newBuilder[String]
    val current = new StringBuilder
    var inQuotes = false
    header.foreach {
      case '"' =>
        inQuotes = !inQuotes
        current.append('"')
      case `separator` if !inQuotes =>
        parts += current.toString
        current.clear()
      case other => current.append(other)
    }
    parts += current.toString
    parts.result()
  }

  /**
   * Packages the OSGi framework's system bundle exports from the host in addition to its own,
   * so that plugin bundles can resolve against them.
   */
  private val systemPackages = List(
    // public domain API (service use, shared domain objects)
    "com.torrotro.deployit.exception",
    "com.torrotro.deployit.plugin.api.reflect",
    "com.torrotro.deployit.plugin.api.udm",
    "com.torrotro.deployit.plugin.api.udm.base",
    "com.torrotro.deployit.repository.core",
    "com.torrotro.xlrelease.api",
    "com.torrotro.xlrelease.api.v1",
    "com.torrotro.xlrelease.api.v1.views",
    "com.torrotro.xlrelease.api.v1.forms",
    "com.torrotro.xlrelease.api.v1.filter",
    "com.torrotro.xlrelease.api.internal",
    "com.torrotro.xlrelease.domain",
    "com.torrotro.xlrelease.domain.folder",
    "com.torrotro.xlrelease.domain.variables",
    "com.torrotro.xlrelease.domain.status",
    "com.torrotro.xlrelease.search",
    "com.torrotro.xlrelease.view",
    // MCP API
    "com.torrotro.xlrelease.mcp.api",
    "com.torrotro.xlrelease.mcp.annotation",
    // plugin framework API
    "com.torrotro.xlrelease.osgi.api.plugins",
    "com.torrotro.xlrelease.osgi.api.spring",
    "com.torrotro.xlrelease.osgi.api.tasks",
    "com.torrotro.xlrelease.osgi.api.configuration",
  ) ++ loggingPackages ++ jacksonPackages ++ declarativeServicesPackages

  /**
    * SLF4J and its event/helper/spi packages, exported with versions taken from the host's own
    * slf4j-api jar.
    */
  private def loggingPackages: List[String] = List(
    versionedExport(classOf[Logger], "org.slf4j"),
    versionedExport(classOf[Level], "org.slf4j.event"),
    versionedExport(classOf[BasicMarkerFactory], "org.slf4j.helpers"),
    versionedExport(classOf[LoggingEventBuilder], "org.slf4j.spi"),
  )

  /**
    * The Jackson 3 databind package, exported with the version taken from the host's own jar.
    */
  private def jacksonPackages: List[String] = List(
    versionedExport(classOf[JsonNode], "tools.jackson.databind"),
  )

  /** Directory (under the repository work dir) holding the OSGi bundle storage. */
  private val StorageDirectoryName = "osgi-cache"
}

/**
  * Embeds an Apache Felix OSGi framework into XL Release and runs plugins packaged as OSGi bundles inside it.
  */
@Component
class OsgiRuntimeService(private val xlrBooter: XlrBooter, private val osgiHostServiceBridge: OsgiHostServiceBridge) extends OsgiRuntimeControl {
  import OsgiRuntimeService._

  private final val installedBundles = new ConcurrentHashMap[String, Bundle]
  /**
   * Read without locking by the lookup methods. volatile makes a start or stop on another thread
   * visible to them.
   */
  @volatile private var osgiBundleTypeSpecificationRepository: Option[OsgiBundleTypeSpecificationRepository] = None
  @volatile private var framework: Option[Framework] = None
  /**
    * Context classloader set while bundle lifecycle transitions run (see [[runAsSystem]]).
    */
  @volatile private var hostClassLoader: ClassLoader = getClass.getClassLoader

  def start(): Unit = {
    logger.info("Starting OSGi runtime (Apache Felix)")
    // The context classloader may be null. In that case this class's own loader is kept.
    Option(Thread.currentThread().getContextClassLoader).foreach(hostClassLoader = _)
    val config = new util.HashMap[String, String]
    config.put("org.osgi.framework.storage", storageDirectory.getAbsolutePath)
    // the bundle storage is cleaned when the framework is first initialised
    config.put("org.osgi.framework.storage.clean", "onFirstInit")
    config.put("org.osgi.framework.system.packages.extra", systemPackages.mkString(","))
    val frameworkFactory: org.osgi.framework.launch.FrameworkFactory = new FrameworkFactory
    val newFramework: Framework = frameworkFactory.newFramework(config)
    try {
      newFramework.init()
      // Set after init but before start, so the stop() in the catch below also shuts down a
      // framework that failed part-way through starting. If init itself throws, framework stays
      // None and stop() only unregisters.
      framework = Some(newFramework)
      newFramework.start()
      val systemContext = newFramework.getBundleContext
      registerLogBridge(systemContext)
      installFelixScr(systemContext)
      // the bridge retracts its services on stop, so a restart publishes them again
      osgiHostServiceBridge.registerServices(systemContext)
      // Drops any repository left from an earlier start, so the booter never holds two OSGi
      // repositories after a restart.
      unregisterTypeSpecificationRepository()
      osgiBundleTypeSpecificationRepository = Some(new OsgiBundleTypeSpecificationRepository(this))
      osgiBundleTypeSpecificationRepository.foreach(xlrBooter.registerTypeSpecificationRepository)
    } catch {
      case e: Exception =>
        stop()
        throw new IllegalStateException("Unable to start embedded OSGi framework", e)
    }
    logger.info("OSGi runtime started, bundle storage at {}", storageDirectory)
  }

  /** Installs and starts the Felix Declarative Services runtime bundle from the jar that holds its activator. */
  private def installFelixScr(context: BundleContext): Unit = {
    val scrJarUrl = classOf[org.apache.felix.scr.impl.Activator].getProtectionDomain.getCodeSource.getLocation
    try {
      // The jar URL doubles as the bundle location. The stream is closed once the install returns.
      val scrBundle = Using.resource(scrJarUrl.openStream()) { stream =>
        context.installBundle(scrJarUrl.toString, stream)
      }
      scrBundle.start()
      logger.info("Started Felix Declarative Services runtime ({})", scrJarUrl)
    } catch {
      case e: Exception =>
        // Thrown into start(), whose catch stops the framework.
        throw new IllegalStateException("Unable to install the Felix Declarative Services runtime bundle", e)
    }
  }

  /** Registers the OSGi log services on the system bundle context so OSGi bundle log output is forwarded to SLF4J. */
  private def registerLogBridge(context: BundleContext): Unit = {
    val bridge = new Slf4jOsgiLogBridge
    // One bridge object is registered under both service interfaces, with no service properties.
    context.registerService(
      Array(classOf[LogService].getName, classOf[OsgiLoggerFactory].getName),
      bridge,
      null
    )
  }

  def stop(): Unit = {
    // framework is read once, because the finally below sets it to None.
    val current = framework
    // The repository and host services are retracted even when no framework is running.
    unregisterTypeSpecificationRepository()
    osgiHostServiceBridge.unregisterServices()
    current.foreach { fw =>
      logger.info("Stopping OSGi runtime")
      val stopTimeout = XlrConfig.getInstance().timeouts.osgiFrameworkStop
      try {
        fw.stop()
        // Any event other than STOPPED, including a timeout, means the framework may still be
        // running.
        val stopEvent = fw.waitForStop(stopTimeout.toMillis)
        if (stopEvent.getType == FrameworkEvent.STOPPED) {
          logger.info("OSGi runtime stopped")
        } else {
          logger.error("Embedded OSGi framework did not stop within {} (framework event type {}); its threads and bundle cache lock may still be held until this JVM exits. See xl.timeouts.osgiFrameworkStop",
            stopTimeout.toCoarsest, stopEvent.getType)
        }
      } catch {
        case e: Exception => logger.error("Error stopping embedded OSGi framework", e)
      } finally {
        // Cleared even when stopping fails or times out, so getBundleContext returns null
        // afterwards and no stale bundle is updated.
        framework = None
        installedBundles.clear()
      }
    }
  }

  private def unregisterTypeSpecificationRepository(): Unit = {
    osgiBundleTypeSpecificationRepository.foreach(xlrBooter.unregisterTypeSpecificationRepository)
    osgiBundleTypeSpecificationRepository = None
  }

  /**
    * Installs and starts the bundle in the embedded framework, or updates it in place when a bundle is
    * already installed for the plugin.
    */
  override def installBundle(pluginId: PluginId, bytes: Array[Byte]): Unit = {
    // Bundles are keyed by plugin name, while their OSGi location is pluginId.id.
    val existing = installedBundles.get(pluginId.name)
    if (existing != null) {
      updateExistingBundle(pluginId, existing, bytes)
    } else {
      val context = requireBundleContext
      val bundle = try {
        context.installBundle(pluginId.id, new ByteArrayInputStream(bytes))
      } catch {
        case e: Exception => throw new IllegalStateException(s"Unable to install OSGi bundle $pluginId", e)
      }
      // If start fails, the entry is removed again below.
      installedBundles.put(pluginId.name, bundle)
      try {
        runAsSystem(bundle.start())
        logger.info("Installed OSGi bundle {} ({})", pluginId, bundle.getSymbolicName)
      } catch {
        case e: Exception =>
          // a bundle that fails to start is removed again
          installedBundles.remove(pluginId.name)
          // Only logs its own failure, so the start error below is the one reported.
          uninstallQuietly(pluginId, bundle)
          throw new IllegalStateException(s"Unable to start OSGi bundle $pluginId", e)
      }
    }
  }

  /**
    * Best-effort uninstall used on the failure path; an uninstall error is only logged so that it does not
    * shadow the primary failure.
    */
  private def uninstallQuietly(pluginId: PluginId, bundle: Bundle): Unit = {
    try
      runAsSystem(bundle.uninstall())
    catch {
      case e: Exception =>
        logger.warn("Unable to remove OSGi bundle {} after it failed to start; it stays installed but inactive", pluginId, e)
    }
  }

  /**
    * Removes the bundle from the embedded framework.
    */
  override def uninstallBundle(pluginId: PluginId): Unit = {
    val bundle = installedBundles.get(pluginId.name)
    if (bundle != null) {
      try {
        runAsSystem(bundle.uninstall())
        // Removed only after uninstall succeeds, so a failed uninstall leaves the entry for a
        // retry.
        installedBundles.remove(pluginId.name)
        logger.info("Uninstalled OSGi bundle {}", pluginId)
      } catch {
        case e: Exception => throw new IllegalStateException(s"Unable to uninstall OSGi bundle $pluginId", e)
      }
    } else {
      logger.warn("No active OSGi bundle found for plugin {}", pluginId)
    }
  }

  /**
    * Replaces the contents of an already installed bundle in place. Falls back to a plain install when no
    * bundle with this name is installed yet.
    */
  override def updateBundle(pluginId: PluginId, bytes: Array[Byte]): Unit = {
    val bundle = installedBundles.get(pluginId.name)
    if (bundle == null) installBundle(pluginId, bytes)
    else updateExistingBundle(pluginId, bundle, bytes)
  }

  /** Updates an existing bundle in place. */
  private def updateExistingBundle(pluginId: PluginId, bundle: Bundle, bytes: Array[Byte]): Unit = {
    try {
      // Updating an active bundle stops it and starts it again with the new content.
      runAsSystem(bundle.update(new ByteArrayInputStream(bytes)))
      logger.info("Updated OSGi bundle {}", pluginId)
    } catch {
      case e: Exception =>
        throw new IllegalStateException(s"Unable to update OSGi bundle $pluginId", e)
    }
  }

  /**
    * Installs the bundle, resolves it and immediately removes it again, throwing when it cannot resolve.
    */
  override def validateBundleResolves(pluginId: PluginId, bytes: Array[Byte]): Unit =
    // When the runtime is not started this returns without any check.
    framework.foreach { fw =>
      // The "validate:" location keeps this apart from the location pluginId.id used by
      // installBundle. OSGi returns the already installed bundle for a repeated location, and the
      // finally below would then uninstall the live plugin.
      val bundle = fw.getBundleContext.installBundle(s"validate:${pluginId.id}", new ByteArrayInputStream(bytes))
      try {
        // resolveBundles returns false when the bundle cannot be wired, for example on an import
        // that no exported package satisfies.
        if (!fw.adapt(classOf[FrameworkWiring]).resolveBundles(Collections.singleton(bundle))) {
          // starting the bundle reports why it could not be resolved
          try bundle.start()
          catch {
            case e: BundleException =>
              throw new IllegalStateException(s"Cannot install OSGi bundle ${pluginId.name}: ${e.getMessage}", e)
          }
        }
      } finally bundle.uninstall()
    }

  /**
   * null when the runtime is not started. requireBundleContext turns this into an exception.
   */
  override def getBundleContext: BundleContext = framework.map(_.getBundleContext).orNull

  /**
    * TypeSpecifications declared by the OSGi bundle that is installed for the given plugin name.
    */
  override def getInstalledBundleTypeSpecs(pluginName: String): List[TypeSpecification] = {
    val bundle = installedBundles.get(pluginName)
    osgiBundleTypeSpecificationRepository match {
      // Nil when the runtime is not started or no bundle is installed under this name.
      case Some(repository) if bundle != null => repository.findForBundle(bundle)
      case _ => Nil
    }
  }

  private def requireBundleContext: BundleContext = {
    val context = getBundleContext
    if (context == null) throw new IllegalStateException("OSGi runtime is not started")
    context
  }

  /**
    * Runs a bundle lifecycle transition under a system-administrator identity and with the host
    * classloader as context classloader; both are restored afterwards.
    */
  @throws[BundleException] private def runAsSystem[T](transition: => T): T = {
    val previousContext = SecurityContextHolder.getContext
    // Both are captured before anything changes, so the finally restores exactly the caller's
    // state.
    val previousTccl    = Thread.currentThread().getContextClassLoader
    try {
      Thread.currentThread().setContextClassLoader(hostClassLoader)
      // A fresh context is installed rather than changing the caller's one, so previousContext can
      // be put back unchanged.
      val systemContext = SecurityContextHolder.createEmptyContext()
      systemContext.setAuthentication(SYSTEM_ADMIN_AUTHENTICATION)
      SecurityContextHolder.setContext(systemContext)
      // The by-name transition is evaluated here, inside the try, so it runs under the system
      // identity. The finally restores both values even when it throws.
      transition
    } finally {
      SecurityContextHolder.setContext(previousContext)
      Thread.currentThread().setContextClassLoader(previousTccl)
    }
  }

  private def storageDirectory: File = {
    val dir = new File(XlrConfig.getInstance().repository.workDir, OsgiRuntimeService.StorageDirectoryName)
    // mkdirs returns false when the directory already exists, so exists is checked again. A
    // directory created concurrently between the two checks is then not reported as a failure.
    if (!dir.exists() && !dir.mkdirs() && !dir.exists()) throw new IllegalStateException(s"Unable to create OSGi bundle storage directory: ${dir.getAbsolutePath}")
    dir
  }
}
