package com.torrotro.xlrelease.config

import java.io.File

import com.typesafe.config.{Config, ConfigFactory}

import scala.concurrent.duration.FiniteDuration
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

  object timeouts {
    /** How long stopping the OSGi runtime may take. */
    val osgiFrameworkStop: FiniteDuration = xl.getDuration("timeouts.osgiFrameworkStop").toScala
  }
}

object XlrConfig {

  val ConfigFile = new File("conf", "xl-release.conf")

  private lazy val instance = new XlrConfig(ConfigFactory.load(ConfigFactory.parseFile(ConfigFile)))

  def getInstance(): XlrConfig = instance
}
