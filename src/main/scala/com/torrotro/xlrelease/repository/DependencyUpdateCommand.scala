package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.xlrelease.domain.{Dependency, Release}
import com.torrotro.xlrelease.domain.variables.Variable

/**
 * newVariables is a mutable java.util.List held by reference; later changes alter this command's
 * equality.
 */
case class DependencyUpdateCommand(release: Release, dependency: Dependency, newVariables: util.List[Variable]) extends DependencyRepositoryCommand[Dependency]
