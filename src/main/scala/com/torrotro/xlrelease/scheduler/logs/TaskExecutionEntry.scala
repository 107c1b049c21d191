package com.torrotro.xlrelease.scheduler.logs

/**
 * The log of a task's execution: the number of its last chunk, its size in bytes, and whether it
 * was cut at its size limit.
 */
case class TaskExecutionEntry(taskId: String, executionId: String, lastChunk: Int, logSize: Long, truncated: Boolean)
