package com.torrotro.xlrelease.booter.osgi

import com.torrotro.plugin.manager.PluginId
import com.torrotro.xlplatform.synthetic.TypeSpecification
import org.osgi.framework.BundleContext

/** How plugins are put into, changed in and taken out of the OSGi runtime. */
trait OsgiRuntimeControl {
  def installBundle(pluginId: PluginId, bytes: Array[Byte]): Unit
  def uninstallBundle(pluginId: PluginId): Unit
  def updateBundle(pluginId: PluginId, bytes: Array[Byte]): Unit
  /** Throws when the bundle would not resolve in the runtime. */
  def validateBundleResolves(pluginId: PluginId, bytes: Array[Byte]): Unit
  /** The runtime's bundle context; null when it is not started. */
  def getBundleContext: BundleContext
  def getInstalledBundleTypeSpecs(pluginName: String): List[TypeSpecification]
}
