/*
 * Stand-in for the plugin manager's plugin identity, which cannot be had: a plugin's name and
 * version, read from a file name of the form name-version.ext, and the location it is installed
 * under.
 */
package com.torrotro.plugin.manager

import java.nio.file.Path

final case class PluginVersion(id: String)

sealed trait PluginId {
  def name: String
  def version: Option[PluginVersion]
  /** The location the plugin is installed under. */
  def id: String
}

object PluginId {

  /** The name is the part before the first "-" that a digit follows; no such part means no version. */
  private val FileName = """(.+?)(?:-(\d.*))?\.[A-Za-z0-9]+""".r

  /** A plugin file; a file name without an extension is no plugin id and throws. */
  final case class LocalFile(path: Path) extends PluginId {
    private val (parsedName, parsedVersion) = path.getFileName.toString match {
      case FileName(n, v) => (n, Option(v).map(PluginVersion))
      case other => throw new IllegalArgumentException(s"Not a plugin file name: $other")
    }
    override def name: String = parsedName
    override def version: Option[PluginVersion] = parsedVersion
    override def id: String = path.toAbsolutePath.normalize.toUri.toString
  }
}
