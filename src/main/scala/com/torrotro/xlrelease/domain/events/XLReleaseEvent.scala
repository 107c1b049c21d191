package com.torrotro.xlrelease.domain.events

/**
 * An event published on the release event bus.
 */
trait XLReleaseEvent
