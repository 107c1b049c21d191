/*
 * Stand-in for the plugin manager's settings, which cannot be had: the file extensions a plugin
 * may have.
 */
package com.torrotro.plugin.manager.config

object ConfigWrapper {
  def isValidExtension(fileName: String): Boolean = fileName.endsWith(".jar")
}
