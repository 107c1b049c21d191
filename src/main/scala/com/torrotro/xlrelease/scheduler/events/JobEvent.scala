package com.torrotro.xlrelease.scheduler.events

/**
 * An event about a scheduled job, which the other nodes of a cluster are told of.
 */
trait JobEvent
