package com.torrotro.xlrelease.repository

/**
 * Result is optional, so callers must handle None.
 */
case class ReleaseGetNextSubId(releaseId: String) extends ReleaseRepositoryCommand[Option[Long]]
