/*
 * Exposes two concurrent task modification protection flags as a distributed feature, with the
 * companion object reading each flag from featureSettings, typed by
 * TaskUpdateVersioningFeatureSettings.
 */
package com.torrotro.xlrelease.features

import com.torrotro.xlrelease.features.distributed.{BaseDistributedFeature, DistributedFeature, DistributedFeatureTypeCapture}
import com.torrotro.xlrelease.features.settings.TaskUpdateVersioningFeatureSettings

trait TaskUpdateVersioningFeature extends DistributedFeature {
  def concurrentTaskModificationProtectionEnabled: Boolean
  def apiConcurrentTaskModificationProtectionEnabled: Boolean
}

/**
 * Serves as both the settings type capture and the trait's implementation.
 */
object TaskUpdateVersioningFeature extends DistributedFeatureTypeCapture[TaskUpdateVersioningFeatureSettings] with BaseDistributedFeature[TaskUpdateVersioningFeatureSettings] with TaskUpdateVersioningFeature {
  /**
   * A def, so featureSettings is read on every call rather than cached here.
   */
  override def concurrentTaskModificationProtectionEnabled: Boolean = featureSettings.concurrentTaskModificationProtectionEnabled

  override def apiConcurrentTaskModificationProtectionEnabled: Boolean = featureSettings.apiConcurrentTaskModificationProtectionEnabled
}
