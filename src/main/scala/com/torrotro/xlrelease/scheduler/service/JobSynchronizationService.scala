/*
 * Forwards each published broadcast job event's inner job event through the broadcast service,
 * excluding this instance. It is active only under the hot-standby or full profiles.
 */
package com.torrotro.xlrelease.scheduler.service

import com.torrotro.xlrelease.events.{EventListener, Subscribe}
import com.torrotro.xlrelease.scheduler.events.BroadcastJobEvent
import com.torrotro.xlrelease.service.BroadcastService
import org.springframework.context.annotation.Profile
import org.springframework.stereotype.Service

@Service
@EventListener
@Profile(value = Array("hot-standby", "full"))
class JobSynchronizationService(broadcastService: BroadcastService) {
  @Subscribe
  def onBroadcastJobEvent(broadcastEvent: BroadcastJobEvent): Unit = {
    broadcastService.broadcast(broadcastEvent.jobEvent, includeThis = false)
  }
}
