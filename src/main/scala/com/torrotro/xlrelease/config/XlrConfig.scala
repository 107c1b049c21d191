package com.torrotro.xlrelease.config

import java.io.File
import java.util.concurrent.Executors

import com.torrotro.xlplatform.hotstandby.{ClusterConfig, ClusterMode, DataSourceConfig}
import com.typesafe.config.{Config, ConfigFactory}

import scala.jdk.CollectionConverters._
import scala.concurrent.ExecutionContext
import scala.concurrent.duration.FiniteDuration
import scala.jdk.DurationConverters._

/**
 * The server's settings, read from conf/release-server.conf; a system property of the same path
 * overrides a value of the file.
 */
class XlrConfig(val rootConfig: Config) {

  private val xl = rootConfig.getConfig("xl")

  object repository {
    val workDir: String = xl.getString("repository.workDir")
  }

  object security {
    val users: java.util.List[UserSettings] = xl.getConfigList("security.users").asScala.map { user =>
      UserSettings(user.getString("username"), user.getString("password"), user.getStringList("roles"),
        user.getString("email"), user.getString("fullName"))
    }.asJava
  }

  object timeouts {
    /** How long stopping the OSGi runtime may take. */
    val osgiFrameworkStop: FiniteDuration = xl.getDuration("timeouts.osgiFrameworkStop").toScala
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

  /** How often each release's scheduler checks its release. */
  object durations {
    val notifyOverduePlanItemsInterval: FiniteDuration = xl.getDuration("durations.notifyOverduePlanItemsInterval").toScala
    val notifyDueSoonTasksInterval: FiniteDuration = xl.getDuration("durations.notifyDueSoonTasksInterval").toScala
    val startPendingTasksInterval: FiniteDuration = xl.getDuration("durations.startPendingTasksInterval").toScala
    val startPendingReleaseInterval: FiniteDuration = xl.getDuration("durations.startPendingReleaseInterval").toScala
  }

  /** How often the log of a plugin task's run is written out while it runs. */
  lazy val durations_scriptOutputPollingInterval: FiniteDuration = xl.getDuration("durations.scriptOutputPollingInterval").toScala

  object executionLogs {
    /** The most bytes that the log of a task's execution keeps. */
    val maxSize: Long = xl.getBytes("executionLogs.maxSize")
  }

  object archiving {
    /** How long after its end a completed or aborted release moves into the archive. */
    val releaseAge: FiniteDuration = xl.getDuration("archiving.releaseAge").toScala
    /** How often the archiving looks for such releases. */
    val interval: FiniteDuration = xl.getDuration("archiving.interval").toScala
  }

  object executors {
    object releaseTrigger {
      /** Runs the scripts of the triggers' polls, at most maxThreadsCount at once. */
      lazy val executionContext: ExecutionContext = ExecutionContext.fromExecutorService(
        Executors.newFixedThreadPool(xl.getInt("executors.releaseTrigger.maxThreadsCount"), { runnable =>
          val thread = new Thread(runnable, "release-trigger")
          thread.setDaemon(true)
          thread
        }))
    }
  }

  /** Whether the first start creates the sample templates. */
  val initialization_createSampleTemplates: Boolean = xl.getBoolean("initialization.createSampleTemplates")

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

/** A user that can sign in: the settings stand in for the sign-in service. */
case class UserSettings(username: String, password: String, roles: java.util.List[String], email: String, fullName: String)

object XlrConfig {

  val ConfigFile = new File("conf", "release-server.conf")

  private lazy val instance = new XlrConfig(ConfigFactory.load(ConfigFactory.parseFile(ConfigFile)))

  def getInstance(): XlrConfig = instance
}
