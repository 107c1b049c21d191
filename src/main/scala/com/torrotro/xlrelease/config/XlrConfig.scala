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

  object reporting {
    object db {
      /** The JDBC URL of the reporting database; left empty, an H2 file named reporting in the work folder. */
      val url: String = Some(xl.getString("reporting.db.url")).filter(_.nonEmpty)
        .getOrElse("jdbc:h2:file:" + new File(repository.workDir, "reporting").getAbsolutePath)
      val username: String = xl.getString("reporting.db.username")
      val password: String = xl.getString("reporting.db.password")
    }
  }
}

object XlrConfig {

  val ConfigFile = new File("conf", "xl-release.conf")

  private lazy val instance = new XlrConfig(ConfigFactory.load(ConfigFactory.parseFile(ConfigFile)))

  def getInstance(): XlrConfig = instance
}
