/*
 * Exposes a gate-task-failing on/off flag as a distributed feature, answered by the companion
 * object from its GateTaskFailingFeatureSettings.
 */
package com.torrotro.xlrelease.features

import com.torrotro.xlrelease.features.distributed.{BaseDistributedFeature, DistributedFeature, DistributedFeatureTypeCapture}
import com.torrotro.xlrelease.features.settings.GateTaskFailingFeatureSettings

trait GateTaskFailingFeature extends DistributedFeature {
  def gateTaskFailingEnabled: Boolean
}

object GateTaskFailingFeature extends DistributedFeatureTypeCapture[GateTaskFailingFeatureSettings]
  with BaseDistributedFeature[GateTaskFailingFeatureSettings]
  with GateTaskFailingFeature {

  /**
   * Being a def, this reads featureSettings on every call instead of caching the flag.
   */
  override def gateTaskFailingEnabled: Boolean = featureSettings.gateTaskFailingEnabled
}
