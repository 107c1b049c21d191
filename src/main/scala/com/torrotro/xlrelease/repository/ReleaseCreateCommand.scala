package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.Release
import com.torrotro.xlrelease.domain.events.ReleaseCreationSource

/**
 * Dispatched through handle, which returns the created Release.
 */
case class ReleaseCreateCommand(release: Release, creationSource: ReleaseCreationSource) extends ReleaseRepositoryCommand[Release]
