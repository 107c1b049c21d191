package com.torrotro.xlrelease.repository

/**
 * As a case class, two commands with the same attachmentId compare equal.
 */
case class AttachmentGetCommand(attachmentId: String) extends AttachmentRepositoryCommand
