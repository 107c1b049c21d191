package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.variables.Variable
import com.torrotro.xlrelease.domain.Release

/**
 * Keeps both the original and the updated Release side by side. Equality also compares
 * allVariables, a mutable Java list.
 */
case class ReleaseUpdateCommand(original: Release, updated: Release, allVariables: java.util.List[Variable]) extends ReleaseRepositoryCommand[Release]
