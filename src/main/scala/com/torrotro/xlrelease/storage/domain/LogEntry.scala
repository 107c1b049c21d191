package com.torrotro.xlrelease.storage.domain

import java.net.URI

/**
 * A chunk of the log of a task's execution: the job (run) that wrote it, its number in the log,
 * when it was written (an ISO instant), its bytes, and where it is kept once stored elsewhere than
 * with the log (none: with it).
 */
case class LogEntry(taskId: String, executionId: String, jobId: Int, chunk: Int, lastModifiedDate: String, payload: Array[Byte], uri: Option[URI])
