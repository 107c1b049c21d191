package com.torrotro.xlrelease.osgi

import com.torrotro.xlrelease.a2a.api.A2aSkillset
import com.torrotro.xlrelease.mcp.api.McpToolset
import com.torrotro.xlrelease.osgi.api.a2a.A2aTransportExtension
import com.torrotro.xlrelease.osgi.api.spring.HostExtensionPoint
import com.torrotro.xlrelease.osgi.api.tasks.TaskExecutorExtension

import java.util
import scala.jdk.CollectionConverters._

/**
 * Shared catalog of the extension points the host ships in its plugin seam: the types that
 * count as `HostExtensionPoint`s.
 */
object HostExtensionPointCatalog {
  /**
   * asJava wraps an immutable Scala List, so callers that try to add or remove elements get
   * UnsupportedOperationException.
   */
  val extensionPoints: util.List[Class[_ <: HostExtensionPoint]] = List[Class[_ <: HostExtensionPoint]](
    classOf[TaskExecutorExtension],
    classOf[McpToolset],
    classOf[A2aTransportExtension],
    classOf[A2aSkillset]
  ).asJava
}
