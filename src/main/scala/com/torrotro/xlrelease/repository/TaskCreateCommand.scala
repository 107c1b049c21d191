package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.xlrelease.domain.variables.Variable
import com.torrotro.xlrelease.domain.Task

/**
 * Bundles the new task with the variables to be created alongside it.
 */
case class TaskCreateCommand(newTask: Task, newVariables: util.List[Variable]) extends TaskCrudCommand[Task]
