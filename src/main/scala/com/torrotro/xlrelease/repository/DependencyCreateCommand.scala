package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.xlrelease.domain.variables.Variable
import com.torrotro.xlrelease.domain.{Dependency, Release}

/**
 * Carries the owning release and any variables the new dependency introduces, besides the
 * dependency itself.
 */
case class DependencyCreateCommand(release: Release, dependency: Dependency, newVariables: util.List[Variable]) extends DependencyRepositoryCommand[Dependency]
