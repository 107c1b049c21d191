package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.{Link, Task}

/**
 * Case class, so two commands with equal link and target task compare equal; targetToUpdate is
 * None when no task accompanies the link.
 */
case class LinkDeleteCommand(link: Link, targetToUpdate: Option[Task]) extends LinkRepositoryCommand
