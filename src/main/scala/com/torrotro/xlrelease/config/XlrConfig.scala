package com.torrotro.xlrelease.config

import java.io.File

import com.typesafe.config.{Config, ConfigFactory}

/**
 * The server's settings, read from conf/xl-release.conf; a system property of the same path
 * overrides a value of the file.
 */
class XlrConfig(val rootConfig: Config) {

  private val xl = rootConfig.getConfig("xl")

  object repository {
    val workDir: String = xl.getString("repository.workDir")
  }

  /** Whether the first start creates the sample templates. */
  val initialization_createSampleTemplates: Boolean = xl.getBoolean("initialization.createSampleTemplates")
}

object XlrConfig {

  val ConfigFile = new File("conf", "xl-release.conf")

  private lazy val instance = new XlrConfig(ConfigFactory.load(ConfigFactory.parseFile(ConfigFile)))

  def getInstance(): XlrConfig = instance
}
