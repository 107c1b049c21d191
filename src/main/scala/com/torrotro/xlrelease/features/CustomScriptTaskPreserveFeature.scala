/*
 * Exposes the preserveOutputVariables flag of CustomScriptTaskSettings as a distributed feature,
 * with the companion object as the single implementation.
 */
package com.torrotro.xlrelease.features

import com.torrotro.xlrelease.features.distributed.{BaseDistributedFeature, DistributedFeature, DistributedFeatureTypeCapture}
import com.torrotro.xlrelease.features.settings.CustomScriptTaskSettings

trait CustomScriptTaskPreserveFeature extends DistributedFeature {
  def preserveOutputVariables: Boolean
}
object CustomScriptTaskPreserveFeature extends DistributedFeatureTypeCapture[CustomScriptTaskSettings] with BaseDistributedFeature[CustomScriptTaskSettings] with CustomScriptTaskPreserveFeature {
  /**
   * As a def, this re-reads featureSettings on every call instead of caching it at initialization.
   */
  override def preserveOutputVariables: Boolean = featureSettings.preserveOutputVariables
}
