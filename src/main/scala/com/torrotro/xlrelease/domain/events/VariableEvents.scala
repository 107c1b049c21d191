/*
 * Release variable events for creating, updating, deleting and replacing one variable, plus a bulk
 * update that carries whole variable lists.
 */
package com.torrotro.xlrelease.domain.events

import java.util

import com.torrotro.xlrelease.api.v1.forms.VariableOrValue
import com.torrotro.xlrelease.domain.variables.Variable

case class ReleaseVariableCreatedEvent(variable: Variable) extends XLReleaseEvent

/**
 * Unlike ReleaseVariableUpdatedEvent, this carries entire java.util.List values, before and after
 * the change, in one event.
 */
case class ReleaseVariablesUpdatedEvent(original: util.List[Variable], updated: util.List[Variable]) extends XLReleaseEvent

case class ReleaseVariableUpdatedEvent(original: Variable, updated: Variable) extends XLReleaseEvent

case class ReleaseVariableDeletedEvent(variable: Variable) extends XLReleaseEvent

case class ReleaseVariableReplacedEvent(variable: Variable, replacement: VariableOrValue) extends XLReleaseEvent
