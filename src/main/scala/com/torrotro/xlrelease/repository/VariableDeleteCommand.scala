package com.torrotro.xlrelease.repository

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.xlrelease.domain.Release

/**
 * Deleted variables are named by String values, while changed CIs are passed whole.
 */
case class VariableDeleteCommand(release: Release, updatedCis: Iterable[ConfigurationItem], deletedVariables: Iterable[String]) extends VariableRepositoryCommand[Unit]
