package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.{Dependency, Release}

/**
 * Seq equality is ordered, so the same dependencies in another order differ.
 */
case class DependenciesArchiveCommand(release: Release, archivedDependencies: Seq[Dependency]) extends DependencyRepositoryCommand[Unit]
