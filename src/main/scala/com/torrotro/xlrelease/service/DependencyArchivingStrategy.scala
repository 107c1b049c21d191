/*
 * Declares archiving of a release's incoming dependencies, by ID, and its outgoing ones, from the
 * release object.
 */
package com.torrotro.xlrelease.service

import com.torrotro.xlrelease.domain.Release

trait DependencyArchivingStrategy {
  def archiveAllIncomingDependencies(releaseId: String): Unit
  def archiveAllOutgoingDependencies(release: Release): Unit
}
