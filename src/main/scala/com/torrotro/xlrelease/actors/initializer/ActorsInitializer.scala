/*
 * Starts the application's actors: logs the configured cluster mode, then runs the release
 * initializer and, after it, the archiving initializer.
 */
package com.torrotro.xlrelease.actors.initializer

import com.torrotro.xlrelease.actors.ActorSystemHolder
import com.torrotro.xlrelease.config.XlrConfig
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class ActorsInitializer @Autowired()(xlrConfig: XlrConfig,
                                     systemHolder: ActorSystemHolder,
                                     archivingInitializer: ArchivingInitializer,
                                     releaseInitializer: ReleaseInitializer) extends Logging {

  def initialize(): Unit = {
    // The cluster mode is used here only to name it in the log line.
    val mode = xlrConfig.clusterMode.toString
    logger.info(s"Initializing actor system in $mode mode.")

    logger.debug("Initializing release actors ...")
    // Archiving actors are set up only if this call returns without throwing.
    releaseInitializer.initialize()
    logger.debug("Initializing archiving actors ...")
    archivingInitializer.initialize()
  }
}
