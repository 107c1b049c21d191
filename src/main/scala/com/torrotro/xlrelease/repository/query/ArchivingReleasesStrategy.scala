package com.torrotro.xlrelease.repository.query

import java.util.Date

/**
 * Implements querying for archiving an terminated release, retrieval of archived release and the restoration operation.
 */
trait ArchivingReleasesStrategy {
  /**
    * Ran after the release is successfully archived in the database.
    */
  def postProcessArchivedRelease(releaseId: String): Unit
  /**
   * Returns releases that are ready for archiving due to their state and have the archiving due date earlier than the provided one.
   *
   * @param date the cut off due date
   * @param pageSize the maximum number of release IDs to return
   * @return the list of release IDs for archiving
   */
  def findArchivableReleases(date: Date, pageSize: Int): Seq[String]
}
