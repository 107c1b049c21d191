package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.xlrelease.domain.{Link, Release, Task}

/**
 * Bundles the task, its links to delete and the release with updated flag status.
 */
case class TaskDeleteCommand(task: Task, linksToDelete: util.List[Link], releaseWithUpdatedFlagStatus: Release) extends TaskCrudCommand[Task]
