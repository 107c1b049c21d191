package com.torrotro.xlrelease.osgi

import com.torrotro.xlrelease.a2a.api.A2aAgentGateway
import com.torrotro.xlrelease.api.v1._
import com.torrotro.xlrelease.osgi.HostApiCatalog.BridgedService
import com.torrotro.xlrelease.osgi.api.plugins._
import org.springframework.stereotype.Component

import java.util.Optional

/**
 * Single source of truth for the host OSGi API contract: which Spring beans the host
 * exports with which service-class — metadata/folder/release/task/phase/configuration/template/
 * triggers/activity-logs + the Plugins `PluginQueryApi`, plus the core-optional beans when present
 * (`AITileApi`, `Nl2SqlApi` and the outbound `A2aAgentGateway`).
 */
@Component
class HostApiCatalog(private val metadataApi: MetadataApi,
                     private val folderApi: FolderApi,
                     private val releaseApi: ReleaseApi,
                     private val taskApi: TaskApi,
                     private val phaseApi: PhaseApi,
                     private val configurationApi: ConfigurationApi,
                     private val templateApi: TemplateApi,
                     private val triggersApi: TriggersApi,
                     private val activityLogsApi: ActivityLogsApi,
                     private val pluginQueryApi: PluginQueryApi,
                     // core-optional beans, exported only when present
                     private val aiTileApi: Optional[AITileApi],
                     private val nl2SqlApi: Optional[Nl2SqlApi],
                     private val a2aAgentGateway: Optional[A2aAgentGateway]) {

  /**
   * The ten mandatory beans come first in a fixed order, followed by the optional ones. Any
   * optional bean that is absent is left out, so the list holds between 10 and 13 entries.
   */
  val entries: List[BridgedService[_]] =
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
      BridgedService(classOf[PluginQueryApi], pluginQueryApi),
    ) ++ optionalEntry(classOf[AITileApi], aiTileApi) ++
      optionalEntry(classOf[Nl2SqlApi], nl2SqlApi) ++
      optionalEntry(classOf[A2aAgentGateway], a2aAgentGateway)

  /**
   * An empty Optional yields Nil, so nothing is exported under that service class; no entry ever
   * carries a null instance.
   */
  private def optionalEntry[T](serviceClass: Class[T], instance: Optional[T]): List[BridgedService[_]] =
    if (instance.isPresent) List(BridgedService(serviceClass, instance.get())) else Nil
}

/**
 * The type parameter ties the instance to its service class at compile time. The `entries` list
 * holds them existentially so that mixed types fit in one list.
 */
object HostApiCatalog {
  /**
   * A Spring bean exported to plugin bundles as an OSGi service under [[serviceClass]]'s name.
   */
  final case class BridgedService[T](serviceClass: Class[T], instance: T)
}
