package com.torrotro.xlrelease.repository

/**
 * Both ids are plain Strings, so passing them in swapped order still compiles.
 */
case class ReleaseMoveCommand(originalReleaseId: String, newReleaseId: String) extends ReleaseRepositoryCommand[Unit]
