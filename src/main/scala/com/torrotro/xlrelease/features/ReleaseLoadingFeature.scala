/*
 * Declares a batch-loading switch and a singleton that answers it from
 * ReleaseLoadingFeatureSettings through the distributed feature base.
 */
package com.torrotro.xlrelease.features

import com.torrotro.xlrelease.features.distributed.{BaseDistributedFeature, DistributedFeature, DistributedFeatureTypeCapture}
import com.torrotro.xlrelease.features.settings.ReleaseLoadingFeatureSettings

trait ReleaseLoadingFeature extends DistributedFeature {
  def batchLoadDependencies: Boolean
}

object ReleaseLoadingFeature extends DistributedFeatureTypeCapture[ReleaseLoadingFeatureSettings] with BaseDistributedFeature[ReleaseLoadingFeatureSettings]with ReleaseLoadingFeature {

  /**
   * A def, so each call rereads featureSettings rather than caching the value.
   */
  override def batchLoadDependencies: Boolean = featureSettings.batchLoadDependencies
}
