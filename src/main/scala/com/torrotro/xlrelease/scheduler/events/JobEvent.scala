package com.torrotro.xlrelease.scheduler.events

import com.torrotro.xlrelease.domain.events.XLReleaseEvent

/**
 * An event about a scheduled job, which the other nodes of a cluster are told of: each node
 * publishes it on its own event bus.
 */
trait JobEvent extends XLReleaseEvent with Serializable
