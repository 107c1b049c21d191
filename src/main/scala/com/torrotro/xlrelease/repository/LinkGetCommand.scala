package com.torrotro.xlrelease.repository

/**
 * Only the id is carried, so equal ids give equal commands.
 */
case class LinkGetCommand(linkId: String) extends LinkRepositoryCommand
