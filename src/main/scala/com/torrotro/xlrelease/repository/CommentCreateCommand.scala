package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.{Comment, Task}
import com.torrotro.xlrelease.user.User

/**
 * The author travels apart from the comment, with notifyUser as a plain flag beside them.
 */
case class CommentCreateCommand(task: Task, comment: Comment, author: User, notifyUser: Boolean) extends CommentRepositoryCommand
