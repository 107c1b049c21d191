package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.{Attachment, Release, Task}

/**
 * Task is optional, so an attachment can be created with only its release.
 */
case class AttachmentCreateCommand(release: Release, task: Option[Task], attachment: Attachment) extends AttachmentRepositoryCommand
