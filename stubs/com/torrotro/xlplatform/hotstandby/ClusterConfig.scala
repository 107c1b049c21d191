/*
 * Stand-in for the platform's cluster settings, which cannot be had: the mode and the membership
 * table's database, with how long a registration lives and how often a node renews it.
 */
package com.torrotro.xlplatform.hotstandby

import scala.concurrent.duration.FiniteDuration

case class ClusterConfig(mode: ClusterMode, membership: ClusterConfig.Membership)

object ClusterConfig {
  case class Membership(datasource: DataSourceConfig, ttl: FiniteDuration, heartbeatInterval: FiniteDuration)
}
