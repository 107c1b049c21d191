/*
 * At start, finds the planned and active releases and makes sure each has its release actor, then
 * starts the trigger actors; from then on, trigger changes are followed.
 */
package com.torrotro.xlrelease.actors.initializer

import com.torrotro.xlrelease.actors.ReleaseActorService
import com.torrotro.xlrelease.actors.triggers.TriggerActorService
import com.torrotro.xlrelease.domain.status.ReleaseStatus
import com.torrotro.xlrelease.repository.Releases
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Starts the actor of each release that is planned or running, and the trigger actors of the
 * templates.
 */
@Component
class ReleaseInitializer @Autowired()(releases: Releases, releaseActorService: ReleaseActorService, triggerActorService: TriggerActorService) extends Logging {

  def initialize(): Unit = {
    val releaseIds = releases.findReleaseIdsByStatus(ReleaseStatus.PLANNED +: ReleaseStatus.ACTIVE_STATUSES.toSeq: _*)
    logger.info(s"Starting the actors of ${releaseIds.size} planned and running releases")
    // This only sends StartReleaseActor. Each release actor loads its release itself and stops if
    // it is no longer planned or active.
    releaseIds.forEach(releaseActorService.startReleaseActor(_))
    triggerActorService.startTriggerActors()
  }
}
