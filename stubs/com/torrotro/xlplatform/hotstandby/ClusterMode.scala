/*
 * Stand-in for the platform's cluster mode, which cannot be had: one node alone (default), one
 * active node with others waiting (hot-standby), or all nodes active (full). The names are the
 * values of the setting xl.cluster.mode.
 */
package com.torrotro.xlplatform.hotstandby

sealed abstract class ClusterMode(name: String) {
  override def toString: String = name
}

object ClusterMode {
  case object Default extends ClusterMode("default")
  case object HotStandby extends ClusterMode("hot-standby")
  case object Full extends ClusterMode("full")

  def apply(name: String): ClusterMode = Seq(Default, HotStandby, Full).find(_.toString == name)
    .getOrElse(throw new IllegalArgumentException(s"Unknown cluster mode: $name"))
}
