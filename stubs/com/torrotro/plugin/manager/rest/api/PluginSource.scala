/*
 * Stand-in for the plugin manager's plugin sources, which cannot be had: where a plugin came from,
 * named as its folder under ./plugins.
 */
package com.torrotro.plugin.manager.rest.api

object PluginSource extends Enumeration {
  val LOCAL, XLR_OFFICIAL = Value
}
