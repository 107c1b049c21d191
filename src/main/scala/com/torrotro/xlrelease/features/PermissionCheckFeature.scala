/*
 * Exposes, as a distributed feature, whether permission checks should use a cache; the singleton
 * reads this flag from its PermissionCheckFeatureSettings.
 */
package com.torrotro.xlrelease.features

import com.torrotro.xlrelease.features.distributed.{BaseDistributedFeature, DistributedFeature, DistributedFeatureTypeCapture}
import com.torrotro.xlrelease.features.settings.PermissionCheckFeatureSettings

trait PermissionCheckFeature extends DistributedFeature {
  def useCache: Boolean
}

object PermissionCheckFeature extends DistributedFeatureTypeCapture[PermissionCheckFeatureSettings]
  with BaseDistributedFeature[PermissionCheckFeatureSettings] with PermissionCheckFeature {

  /**
   * As a def, this re-reads featureSettings on every call rather than keeping the value from first
   * use.
   */
  override def useCache: Boolean = featureSettings.usePermissionChecksWithCache

}
