/*
 * Defines a ChangeJob case class pairing a JobRow with a nodeId string.
 */
package com.torrotro.xlrelease.scheduler.repository

import com.torrotro.xlrelease.scheduler.JobRow

case class ChangeNode(job: JobRow, nodeId: String) extends ChangeJob
