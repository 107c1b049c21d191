package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.Phase

/**
 * Takes the whole Phase object rather than an id, unlike PhaseGetCommand.
 */
case class PhaseDeleteCommand(phase: Phase) extends PhaseRepositoryCommand
