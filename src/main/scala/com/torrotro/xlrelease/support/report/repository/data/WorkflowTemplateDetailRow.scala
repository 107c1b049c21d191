/*
 * Immutable case-class rows holding template details and per-release usage counts.
 */
package com.torrotro.xlrelease.support.report.repository.data

case class WorkflowTemplateDetailsRow(releaseId: String, title: String, folderPath: String, scmId: String)

/**
 * Neither count is range-checked.
 */
case class WorkflowTemplateUsageDetailsRow(releaseId: String, occurrences: Int, uniqueOwners: Int)
