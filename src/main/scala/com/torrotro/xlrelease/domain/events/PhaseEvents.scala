/*
 * Phase events carry the phase concerned; an update carries it before and after the change, and a
 * move also carries its index before and after.
 */
package com.torrotro.xlrelease.domain.events

import com.torrotro.xlrelease.domain.Phase

case class PhaseCreatedEvent(phase: Phase) extends XLReleaseEvent

case class PhaseUpdatedEvent(original: Phase, updated: Phase) extends XLReleaseEvent

case class PhaseDeletedEvent(phase: Phase) extends XLReleaseEvent

case class PhaseCopiedEvent(phase: Phase) extends XLReleaseEvent

case class PhaseDuplicatedEvent(phase: Phase) extends XLReleaseEvent

case class PhaseMovedEvent(phase: Phase, originIndex: Integer, targetIndex: Integer) extends XLReleaseEvent
