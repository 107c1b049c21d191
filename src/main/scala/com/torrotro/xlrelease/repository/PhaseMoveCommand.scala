package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.Phase

/**
 * Carries only the moved phase; as a case class, two commands holding equal phases compare equal.
 */
case class PhaseMoveCommand(movedPhase: Phase) extends PhaseRepositoryCommand
