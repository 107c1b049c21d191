package com.torrotro.xlrelease.repository

/**
 * Holds only the comment id, so two commands with equal ids compare equal as case class values.
 */
case class CommentGetCommand(commentId: String) extends CommentRepositoryCommand
