package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.variables._

/**
 * Keeps both current and updated, so the prior state stays available beside the new one.
 */
case class VariableUpdateCommand(current: Variable, updated: Variable) extends VariableRepositoryCommand[Variable]
