/*
 * Publishes a fixed set of host API instances as OSGi services in a given bundle context and later
 * withdraws them. The list of services is built once, when the object is constructed: ten required
 * services, plus two optional ones that are added only when their Optional holds a value.
 * registerServices first clears any earlier registrations, then registers each entry under its
 * interface and keeps the handles it gets back. unregisterServices works through those handles,
 * logs each failure instead of throwing, and ends with an empty list.
 */
package com.torrotro.xlrelease.osgi

import java.util.{Optional => JOptional}

import com.torrotro.xlrelease.api.v1._
import com.torrotro.xlrelease.osgi.api.plugins.PluginQueryApi
import org.osgi.framework.{BundleContext, ServiceRegistration}
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component

/**
 * Exposes the host's Spring-managed API services as OSGi services so that plugin bundles
 * can look them up from the OSGi service registry.
 */
@Component
class OsgiHostServiceBridge(
                             private val metadataApi: MetadataApi,
                             private val folderApi: FolderApi,
                             private val releaseApi: ReleaseApi,
                             private val taskApi: TaskApi,
                             private val phaseApi: PhaseApi,
                             private val configurationApi: ConfigurationApi,
                             private val templateApi: TemplateApi,
                             private val triggersApi: TriggersApi,
                             private val activityLogsApi: ActivityLogsApi,
                             private val pluginQueryApi: PluginQueryApi,
                             private val aiTileApi: JOptional[AITileApi],
                             private val nl2SqlApi: JOptional[Nl2SqlApi]
                           ) {

  /**
   * Built once in the constructor, so later calls to registerServices reuse the same instances in
   * this order; for example, an empty aiTileApi with a present nl2SqlApi gives eleven entries.
   */
  private val bridgedServices: List[OsgiHostServiceBridge.BridgedService[_]] = {
    import OsgiHostServiceBridge.BridgedService
    List(
      BridgedService(classOf[MetadataApi], metadataApi),
      BridgedService(classOf[FolderApi], folderApi),
      BridgedService(classOf[ReleaseApi], releaseApi),
      BridgedService(classOf[TaskApi], taskApi),
      BridgedService(classOf[PhaseApi], phaseApi),
      BridgedService(classOf[ConfigurationApi], configurationApi),
      BridgedService(classOf[TemplateApi], templateApi),
      BridgedService(classOf[TriggersApi], triggersApi),
      BridgedService(classOf[ActivityLogsApi], activityLogsApi),
      BridgedService(classOf[PluginQueryApi], pluginQueryApi)
    ) ++
      // Optional services are bridged only when present.
      optionalService(classOf[AITileApi], aiTileApi) ++
      optionalService(classOf[Nl2SqlApi], nl2SqlApi)
  }

  /**
   * An empty Optional yields Nil, so the ++ above adds nothing for that service instead of
   * registering an absent instance.
   */
  private def optionalService[T](serviceClass: Class[T], instance: JOptional[T]): List[OsgiHostServiceBridge.BridgedService[_]] =
    if (instance.isPresent) List(OsgiHostServiceBridge.BridgedService(serviceClass, instance.get))
    else Nil

  /**
   * Holds the handles from the latest registerServices call; volatile makes the latest assigned
   * list visible to any thread that calls unregisterServices.
   */
  @volatile private var registrations: List[ServiceRegistration[_]] = Nil

  def registerServices(context: BundleContext): Unit = {
    unregisterServices() // drop any previous registrations before registering again
    // map keeps the order of bridgedServices, so handles line up with the entries that produced
    // them.
    registrations = bridgedServices.map(_.register(context))
  }

  def unregisterServices(): Unit = {
    registrations.foreach { reg =>
      try reg.unregister()
      catch {
        // ServiceRegistration.unregister signals an earlier unregistration with this exception, so
        // it is expected and only logged at debug.
        case e: IllegalStateException =>
          // Already unregistered.
          OsgiHostServiceBridge.logger.debug("OSGi service was already unregistered, ignoring", e)
        // Any other failure is logged and the loop goes on, so one bad handle does not stop the
        // rest from being unregistered.
        case e: Exception =>
          OsgiHostServiceBridge.logger.warn("Failed to unregister a bridged host service from OSGi", e)
      }
    }
    // Cleared even when some unregister calls failed, so a second call without a new registration
    // does nothing.
    registrations = Nil
  }
}

object OsgiHostServiceBridge {
  private val logger = LoggerFactory.getLogger(classOf[OsgiHostServiceBridge])

  /** Pairs a host service instance with the interface it is registered under in OSGi. */
  private final case class BridgedService[T](serviceClass: Class[T], instance: T) {
    def register(context: BundleContext): ServiceRegistration[T] =
      // The null properties argument registers the service without service properties, and
      // Class[T] ties the instance's type to the interface it is published under.
      context.registerService(serviceClass, instance, null)
  }
}
