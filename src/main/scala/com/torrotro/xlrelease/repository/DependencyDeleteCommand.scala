package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.Dependency

/**
 * Case-class equality here relies on Dependency's own equals, not an id comparison.
 */
case class DependencyDeleteCommand(dependency: Dependency) extends DependencyRepositoryCommand[Unit]
