/*
 * Exposes a customer-integrations on/off flag as a distributed feature, with the companion object
 * reading it from the settings type it hands to the distributed-feature base traits.
 */
package com.torrotro.xlrelease.features

import com.torrotro.xlrelease.features.distributed.{BaseDistributedFeature, DistributedFeature, DistributedFeatureTypeCapture}
import com.torrotro.xlrelease.features.settings.CustomerIntegrationsFeatureSettings

trait CustomerIntegrationsFeature extends DistributedFeature {
  def customerIntegrationsEnabled: Boolean
}

object CustomerIntegrationsFeature
  extends DistributedFeatureTypeCapture[CustomerIntegrationsFeatureSettings]
    with BaseDistributedFeature[CustomerIntegrationsFeatureSettings]
    with CustomerIntegrationsFeature {

  /**
   * A def, so featureSettings is consulted on every call.
   */
  override def customerIntegrationsEnabled: Boolean = featureSettings.customerIntegrationsEnabled

}
