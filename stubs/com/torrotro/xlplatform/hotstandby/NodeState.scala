/*
 * Stand-in for the platform's node state, which cannot be had: whether this node does the work
 * (set when it becomes active in the cluster, cleared when it downs itself).
 */
package com.torrotro.xlplatform.hotstandby

object NodeState {
  @volatile private var active = false

  def isActive: Boolean = active

  def setActive(active: Boolean): Unit = this.active = active
}
