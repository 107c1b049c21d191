package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.xlrelease.domain.{Link, Task, TaskContainer}

/**
 * Holds the task before and after the move, plus both updated containers.
 */
case class TaskMoveCommand(taskToMove: Task, movedTask: Task, updatedOriginContainer: TaskContainer, updatedTargetContainer: TaskContainer, linksToDelete: util.List[Link]) extends TaskCrudCommand[Task]
