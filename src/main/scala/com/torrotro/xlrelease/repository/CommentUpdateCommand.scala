package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.{Comment, Task}

/**
 * Carries both original and updated comments with their task, so each version stays available
 * together.
 */
case class CommentUpdateCommand(task: Task, original: Comment, updated: Comment) extends CommentRepositoryCommand
