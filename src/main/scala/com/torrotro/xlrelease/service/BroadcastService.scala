package com.torrotro.xlrelease.service

import com.torrotro.xlrelease.scheduler.events.JobEvent

/**
 * Sends a job event to the nodes of the cluster (to this one too when asked). Only what
 * JobSynchronizationService calls; the implementation is the cluster mode's.
 */
trait BroadcastService {
  def broadcast(event: JobEvent, includeThis: Boolean): Unit
}
