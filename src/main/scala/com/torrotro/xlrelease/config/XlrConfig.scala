package com.torrotro.xlrelease.config

import java.io.File

import com.torrotro.xlplatform.hotstandby.{ClusterConfig, ClusterMode, DataSourceConfig}
import com.typesafe.config.{Config, ConfigFactory}

import scala.jdk.DurationConverters._

/**
 * The server's settings, read from conf/xl-release.conf; a system property of the same path
 * overrides a value of the file.
 */
class XlrConfig(val rootConfig: Config) {

  private val xl = rootConfig.getConfig("xl")

  object repository {
    val workDir: String = xl.getString("repository.workDir")
  }

  lazy val clusterMode: ClusterMode = ClusterMode(xl.getString("cluster.mode"))

  lazy val cluster: ClusterConfig = {
    val membership = xl.getConfig("cluster.membership")
    ClusterConfig(clusterMode, ClusterConfig.Membership(
      DataSourceConfig(membership.getString("jdbc.url"), membership.getString("jdbc.username"), membership.getString("jdbc.password")),
      membership.getDuration("ttl").toScala,
      membership.getDuration("heartbeat").toScala))
  }

  /** The settings of the actor system: the cluster modes need Akka's cluster provider. */
  def actorSystemConfig: Config =
    if (clusterMode == ClusterMode.Default) rootConfig
    else ConfigFactory.parseString("akka.actor.provider = cluster").withFallback(rootConfig)
}

object XlrConfig {

  val ConfigFile = new File("conf", "xl-release.conf")

  private lazy val instance = new XlrConfig(ConfigFactory.load(ConfigFactory.parseFile(ConfigFile)))

  def getInstance(): XlrConfig = instance
}
