/*
 * Listens for release-created events and, when a new release can start automatically now, asks the
 * release actor service to start it asynchronously as the system user.
 */
package com.torrotro.xlrelease.events.handlers

import com.torrotro.xlrelease.actors.ReleaseActorService
import com.torrotro.xlrelease.domain.events.ReleaseCreatedEvent
import com.torrotro.xlrelease.events.{EventListener, Subscribe}
import com.torrotro.xlrelease.user.User
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@EventListener
class ReleaseCreatedAutoStartEventHandler @Autowired()(val releaseActorService: ReleaseActorService) extends Logging {

  @Subscribe
  def onReleaseCreated(event: ReleaseCreatedEvent): Unit = {
    if (event.release.canAutomaticallyStartReleaseNow()) {
      // The start is attributed to User.SYSTEM; releases that fail the check stay unstarted.
      releaseActorService.startReleaseAsync(event.release.getId, User.SYSTEM)
    }
  }

}
