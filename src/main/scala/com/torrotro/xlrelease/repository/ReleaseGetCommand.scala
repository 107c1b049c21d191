package com.torrotro.xlrelease.repository

import com.torrotro.deployit.repository.WorkDir
import com.torrotro.xlrelease.domain.Release

/**
 * Defaults are Integer.MAX_VALUE for depth, no cache, and a null workDir.
 */
case class ReleaseGetCommand(releaseId: String, depth: Integer = Integer.MAX_VALUE, useCache: Boolean = false, workDir: WorkDir = null) extends ReleaseRepositoryCommand[Release]
