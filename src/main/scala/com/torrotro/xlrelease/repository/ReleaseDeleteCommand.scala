package com.torrotro.xlrelease.repository

/**
 * Carries only the release id. Two commands with the same id compare equal.
 */
case class ReleaseDeleteCommand(releaseId: String) extends ReleaseRepositoryCommand[Unit]
