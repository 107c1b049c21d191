/*
 * Exposes one on/off switch for run-as password validation, taken from distributed feature
 * settings by a companion object that also implements the trait.
 */
package com.torrotro.xlrelease.features

import com.torrotro.xlrelease.features.distributed.{BaseDistributedFeature, DistributedFeature, DistributedFeatureTypeCapture}
import com.torrotro.xlrelease.features.settings.RunAsPasswordVariableHandlingFeatureSettings

trait RunAsPasswordValidationFeature extends DistributedFeature {
  def runAsPasswordValidationEnabled: Boolean
}

object RunAsPasswordValidationFeature extends DistributedFeatureTypeCapture[RunAsPasswordVariableHandlingFeatureSettings] with BaseDistributedFeature[RunAsPasswordVariableHandlingFeatureSettings] with RunAsPasswordValidationFeature {

  /**
   * As a def, this re-reads featureSettings on every call instead of keeping a copy.
   */
  override def runAsPasswordValidationEnabled: Boolean = featureSettings.runAsPasswordValidationEnabled

}
