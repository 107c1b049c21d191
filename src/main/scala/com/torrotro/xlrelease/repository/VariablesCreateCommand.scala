package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.variables._

/**
 * Carries a whole batch of variables; an empty Seq is a valid value.
 */
case class VariablesCreateCommand(variables: Seq[Variable]) extends VariableRepositoryCommand[Unit]
