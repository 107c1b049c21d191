package com.torrotro.xlrelease.actors.cluster

import akka.actor.{ExtendedActorSystem, ExtensionId, ExtensionIdProvider}
import com.torrotro.xlrelease.config.XlrConfig

/**
 * The cluster extension of an actor system, with the cluster settings under xl.cluster of the
 * system's own settings (the system is made from XlrConfig.actorSystemConfig).
 */
object XlrCluster extends ExtensionId[XlrClusterProvider] with ExtensionIdProvider {

  override def lookup: XlrCluster.type = XlrCluster

  override def createExtension(system: ExtendedActorSystem): XlrClusterProvider =
    new XlrClusterProvider(system, new XlrConfig(system.settings.config).cluster)
}
