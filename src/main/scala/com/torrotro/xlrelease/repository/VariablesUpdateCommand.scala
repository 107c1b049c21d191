package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.xlrelease.domain.Release
import com.torrotro.xlrelease.domain.variables._

/**
 * deleteList is a Java list held by reference, so later changes by its owner show through.
 */
case class VariablesUpdateCommand(release: Release, deleteList: util.List[Variable]) extends VariableRepositoryCommand[Release]
