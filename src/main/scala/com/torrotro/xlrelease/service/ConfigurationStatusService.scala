package com.torrotro.xlrelease.service

import com.torrotro.xlrelease.domain.Configuration
import com.torrotro.xlrelease.views.ConfigurationStatusResponse

/**
 * Tests the connection of a configuration.
 */
trait ConfigurationStatusService {

  def supports(configuration: Configuration): Boolean

  def checkStatus(configuration: Configuration): ConfigurationStatusResponse

  /** Whether a connection test exists for the configuration. */
  def hasScript(configuration: Configuration): Boolean = supports(configuration)
}
