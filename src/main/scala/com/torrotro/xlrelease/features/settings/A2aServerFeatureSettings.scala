package com.torrotro.xlrelease.features.settings

import com.torrotro.deployit.plugin.api.udm.{Metadata, Property}
import com.torrotro.xlrelease.configuration.FeatureSettings

import java.util
import scala.beans.BeanProperty

/**
 * Feature-flag settings for the **A2A protocol surface** (the A2A *Server*: the endpoint
 * other agents call, the Agent Card, and the switch for the outbound A2A gateway releases
 * use to delegate work to external agents).
 */
@Metadata(
  label = "A2A agent-to-agent",
  description = "Control the Agent2Agent (A2A) protocol surface: the server endpoint other agents call, " +
    "and the outbound gateway releases use to delegate work to external agents."
)
class A2aServerFeatureSettings extends FeatureSettings {

  /**
   * The defaultValue "false" and the field initializer state the same default and should be
   * changed together.
   */
  @Property(
    label = "Enable A2A",
    description = "When enabled, the A2A server endpoint accepts requests and releases may call external " +
      "A2A agents through the gateway; when disabled, the endpoint responds with 404 and outbound calls " +
      "are refused.",
    category = "input",
    defaultValue = "false")
  @BeanProperty
  var enabled: Boolean = false

  @Property(
    label = "Read-only mode",
    description = "When enabled, only read-only A2A skills are advertised and accepted; skills that create, " +
      "update or trigger anything are hidden from the Agent Card and rejected if called.",
    category = "input",
    defaultValue = "false")
  @BeanProperty
  var readOnly: Boolean = false

  /**
   * The initial value is an empty mutable ArrayList, never null, so readers can iterate without a
   * null check.
   */
  @Property(
    label = "Agent allowlist",
    description = "External agents that releases are allowed to call, as URL prefixes " +
      "(e.g. https://agents.example.com). An outbound call to any agent not matching one of these " +
      "prefixes is refused. An empty list refuses all outbound calls.",
    category = "input",
    required = false)
  @BeanProperty
  var agentAllowlist: util.List[String] = new util.ArrayList[String]()

  @Property(
    label = "A2A endpoint URL",
    description = "The full URL of this server's A2A endpoint — external agents discover it through the " +
      "Agent Card at /.well-known/agent-card.json.",
    category = "input",
    readonly = true,
    required = false)
  @BeanProperty
  var endpointUrl: String = _

  // The display page and weight place this panel in the UI, on the `ai-settings` page.
  @Property(hidden = true, defaultValue = "ai-settings")
  @BeanProperty
  var displayPage: String = _

  @Property(hidden = true, defaultValue = "31")
  var weight: Integer = _
}

object A2aServerFeatureSettings {
  /**
   * Builds the absolute endpoint URL external agents reach this server at: the server URL
   * (without a trailing slash) joined with the servlet path and the A2A endpoint path.
   */
  def endpointUrl(serverUrl: String, servletPath: String): String = {
    // Only one trailing slash is removed, so "host/" and "host" both give "host" + servletPath +
    // "/a2a" (servletPath "/api" gives "host/api/a2a"), while "host//" keeps one slash.
    val base = if (serverUrl.endsWith("/")) serverUrl.dropRight(1) else serverUrl
    // A null servletPath counts as empty, giving "host/a2a". A servletPath ending in "/" would
    // produce a double slash before "a2a".
    base + Option(servletPath).getOrElse("") + "/a2a"
  }
}
