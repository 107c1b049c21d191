/*
 * Exposes one boolean switch, whether permission snapshots are generated, through a trait and a
 * companion object that reads it from distributed feature settings.
 */
package com.torrotro.xlrelease.features

import com.torrotro.xlrelease.features.distributed.{BaseDistributedFeature, DistributedFeatureTypeCapture}
import com.torrotro.xlrelease.features.settings.PermissionSnapshotReportFeatureSettings

trait PermissionSnapshotReportFeature {
  def generatePermissionSnapshots: Boolean
}

object PermissionSnapshotReportFeature extends DistributedFeatureTypeCapture[PermissionSnapshotReportFeatureSettings] with BaseDistributedFeature[PermissionSnapshotReportFeatureSettings] with PermissionSnapshotReportFeature {

  /**
   * As a def, this reads featureSettings anew on each call.
   */
  override def generatePermissionSnapshots: Boolean = featureSettings.generatePermissionSnapshots
}
