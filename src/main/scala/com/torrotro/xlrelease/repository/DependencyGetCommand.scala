package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.Dependency

/**
 * Holds only the id, so two commands for the same id compare equal.
 */
case class DependencyGetCommand(id: String) extends DependencyRepositoryCommand[Dependency]
