package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.Link

/**
 * Equality and hashing of this command delegate to the Link's own equals.
 */
case class LinkCreateCommand(link: Link) extends LinkRepositoryCommand
