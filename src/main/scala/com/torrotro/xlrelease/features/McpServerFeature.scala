/*
 * Answers whether the MCP server is enabled and read-only, reading both flags from
 * featureSettings.
 */
package com.torrotro.xlrelease.features

import com.torrotro.xlrelease.features.distributed.{BaseDistributedFeature, DistributedFeature, DistributedFeatureTypeCapture}
import com.torrotro.xlrelease.features.settings.McpServerFeatureSettings

trait McpServerFeature extends ToggleFeature with DistributedFeature

object McpServerFeature extends DistributedFeatureTypeCapture[McpServerFeatureSettings]
  with BaseDistributedFeature[McpServerFeatureSettings] with McpServerFeature {
  /**
   * The context is ignored, so every caller gets the same featureSettings.enabled value.
   */
  override def isEnabled(context: Option[String]): Boolean =
    featureSettings.enabled

  def isMcpServerEnabled: Boolean =
    isEnabled(None)

  /**
   * This is not checked against enabled, so it can report true while the server is off.
   */
  def isMcpServerReadOnly: Boolean =
    featureSettings.readOnly
}
