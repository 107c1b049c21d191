package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.GateCondition
import com.torrotro.xlrelease.domain.variables.Variable

/**
 * Equality and hashCode include the mutable newVariables list, so changing it after construction
 * changes them.
 */
case class GateConditionUpdateCommand(updated: GateCondition, newVariables: java.util.List[Variable]) extends GateConditionRepositoryCommand
