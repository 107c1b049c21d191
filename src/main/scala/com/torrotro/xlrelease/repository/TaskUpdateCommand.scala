package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.xlrelease.domain.variables.Variable
import com.torrotro.xlrelease.domain.{Release, Task}

/**
 * Deleted children arrive as plain strings, while created or updated children arrive as full
 * configuration items.
 */
case class TaskUpdateCommand(original: Task, updated: Task, taskChildrenCreatedOrUpdatedCis: util.List[_ <: ConfigurationItem], taskChildrenDeletedCis:util.List[String], releaseWithUpdatedFlagStatus: Release, newVariables: util.List[Variable]) extends TaskCrudCommand[Task]
