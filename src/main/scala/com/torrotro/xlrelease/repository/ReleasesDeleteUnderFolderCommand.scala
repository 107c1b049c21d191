package com.torrotro.xlrelease.repository

/**
 * Carries only the folder id. Two commands for the same folder compare equal.
 */
case class ReleasesDeleteUnderFolderCommand(folderId: String) extends ReleaseRepositoryCommand[Unit]
