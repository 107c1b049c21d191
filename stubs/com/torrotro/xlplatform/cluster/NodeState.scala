/*
 * Stand-in for the platform's node state as the release schedulers read it, which cannot be had:
 * whether this node does the work. A node alone (cluster mode default) does; in the cluster modes
 * the cluster decides, which this stand-in does not know of.
 */
package com.torrotro.xlplatform.cluster

import com.torrotro.xlplatform.hotstandby.ClusterMode
import com.torrotro.xlrelease.config.XlrConfig

object NodeState {
  def isActive: Boolean = XlrConfig.getInstance().clusterMode == ClusterMode.Default
}
