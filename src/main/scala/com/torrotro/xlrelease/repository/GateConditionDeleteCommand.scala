package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.GateCondition

/**
 * Carries the whole GateCondition rather than just its id, unlike the get command.
 */
case class GateConditionDeleteCommand(gateCondition: GateCondition) extends GateConditionRepositoryCommand
