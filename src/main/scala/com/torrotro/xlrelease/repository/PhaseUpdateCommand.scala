package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.Phase
import com.torrotro.xlrelease.domain.variables.Variable

/**
 * Carries both the original and the updated Phase, plus any new variables.
 */
case class PhaseUpdateCommand(original: Phase, updated: Phase, newVariables: java.util.List[Variable]) extends PhaseRepositoryCommand
