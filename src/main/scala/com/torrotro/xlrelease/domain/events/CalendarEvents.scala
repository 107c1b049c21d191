/*
 * Blackout events: creation and deletion carry the blackout, an update carries it before and after
 * the change.
 */
package com.torrotro.xlrelease.domain.events

import com.torrotro.xlrelease.domain.blackout.Blackout

case class BlackoutCreatedEvent(blackout: Blackout) extends XLReleaseEvent

case class BlackoutUpdatedEvent(original: Blackout, updated: Blackout) extends XLReleaseEvent

case class BlackoutDeletedEvent(blackout: Blackout) extends XLReleaseEvent
