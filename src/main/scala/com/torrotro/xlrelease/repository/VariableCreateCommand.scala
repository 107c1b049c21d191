package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.Release
import com.torrotro.xlrelease.domain.variables.Variable

/**
 * Takes variable before release, the reverse of the dependency commands' argument order.
 */
case class VariableCreateCommand(variable: Variable, release: Release) extends VariableRepositoryCommand[Variable]
