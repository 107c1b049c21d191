package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.GateCondition
import com.torrotro.xlrelease.domain.variables.Variable

/**
 * newVariables is a mutable Java list, and case-class equality and hashCode follow its contents.
 */
case class GateConditionCreateCommand(gateCondition: GateCondition, newVariables: java.util.List[Variable]) extends GateConditionRepositoryCommand
