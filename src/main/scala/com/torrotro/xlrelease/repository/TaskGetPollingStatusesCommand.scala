package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.xlrelease.domain.Task

/**
 * Takes a Java list of task ids; typed with a Java list of Task.
 */
case class TaskGetPollingStatusesCommand(taskIds: util.List[String]) extends TaskRepositoryCommand[util.List[Task]]
