package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.{Phase, Release}
import com.torrotro.xlrelease.domain.variables.Variable

/**
 * newVariables is a java.util.List, so equality compares its elements in order.
 */
case class PhaseCreateCommand(newPhase: Phase, release: Release, newVariables: java.util.List[Variable]) extends PhaseRepositoryCommand
