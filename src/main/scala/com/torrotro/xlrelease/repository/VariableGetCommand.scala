package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.variables._

/**
 * Looks up a single variable, identified only by its String id.
 */
case class VariableGetCommand(variableId: String) extends VariableRepositoryCommand[Variable]
