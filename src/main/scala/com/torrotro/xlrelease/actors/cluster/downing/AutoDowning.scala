/*
 * Holds one global flag that downSelf sets when this node downs itself.
 */
package com.torrotro.xlrelease.actors.cluster.downing

object AutoDowning {

  private var downing = false

  def isDowning: Boolean = downing

  def setDowning(isDowning: Boolean) = downing = isDowning
}
