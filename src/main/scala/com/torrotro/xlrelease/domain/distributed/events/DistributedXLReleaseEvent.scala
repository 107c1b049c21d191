package com.torrotro.xlrelease.domain.distributed.events

import com.torrotro.xlrelease.domain.events.XLReleaseEvent

/**
 * An event that concerns every node of the cluster.
 */
trait DistributedXLReleaseEvent extends XLReleaseEvent
