package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.xlrelease.domain.variables.Variable
import com.torrotro.xlrelease.domain.Task

/**
 * Unlike TaskUpdateCommand, this holds no child items or release, only both task versions and new
 * variables.
 */
case class TaskPropertyUpdateCommand(original: Task, updated: Task, newVariables: util.List[Variable]) extends TaskCrudCommand[Task]
