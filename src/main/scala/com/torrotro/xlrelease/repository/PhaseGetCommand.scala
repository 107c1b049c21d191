package com.torrotro.xlrelease.repository

/**
 * Names the phase only by its id, unlike the other phase commands.
 */
case class PhaseGetCommand(phaseId: String) extends PhaseRepositoryCommand
