/*
 * Exposes one boolean switch for reloading Jython modules, declared on a trait and implemented by
 * its companion object, which reads it from PluginDevelopmentFeatureSettings.
 */
package com.torrotro.xlrelease.features

import com.torrotro.xlrelease.features.distributed.{BaseDistributedFeature, DistributedFeature, DistributedFeatureTypeCapture}
import com.torrotro.xlrelease.features.settings.PluginDevelopmentFeatureSettings

trait PluginDevelopmentFeature extends DistributedFeature {
  def enableJythonModuleReload: Boolean
}

object PluginDevelopmentFeature extends DistributedFeatureTypeCapture[PluginDevelopmentFeatureSettings]
  with BaseDistributedFeature[PluginDevelopmentFeatureSettings] with PluginDevelopmentFeature {
  /**
   * Being a def, this is evaluated on every call rather than cached here.
   */
  override def enableJythonModuleReload: Boolean = featureSettings.enableJythonModuleReload
}
