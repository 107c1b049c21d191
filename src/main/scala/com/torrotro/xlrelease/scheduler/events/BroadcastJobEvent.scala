/*
 * Wraps a job event as a release event for broadcasting.
 */
package com.torrotro.xlrelease.scheduler.events

import com.torrotro.xlrelease.domain.events.XLReleaseEvent

case class BroadcastJobEvent(jobEvent: JobEvent) extends XLReleaseEvent
