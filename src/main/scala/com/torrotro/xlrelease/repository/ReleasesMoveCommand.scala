package com.torrotro.xlrelease.repository

/**
 * Being a case class, two moves between the same folder ids compare equal.
 */
case class ReleasesMoveCommand(originalFolderId: String, newFolderId: String) extends ReleaseRepositoryCommand[Unit]
