package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.xlrelease.domain.variables.Variable
import com.torrotro.xlrelease.domain.Release

/**
 * The source is given by id, but the copy is a full Release. newVariables is a mutable Java list.
 */
case class ReleaseDuplicateCommand(sourceReleaseId: String, duplicatedRelease: Release, newVariables: util.List[Variable]) extends ReleaseRepositoryCommand[Release]
