/*
 * Hands the actors' release reads, property updates, overdue notices and trigger-made releases to
 * Releases or ReleaseEditor. The one read that differs is findById with resolve options, which may
 * bypass Releases and handle a command on XlrRepository directly.
 */
package com.torrotro.xlrelease.service

import com.torrotro.xlrelease.domain.{Release, ReleaseTrigger}
import com.torrotro.xlrelease.repository.query.ResolveOptions
import com.torrotro.xlrelease.repository.{ReleaseGetCommand, Releases, XlrRepository}
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * The releases as the actors use them.
 */
@Service
class ReleaseService @Autowired()(releases: Releases, releaseEditor: ReleaseEditor, xlrRepository: XlrRepository) {

  def findById(releaseId: String): Release = releases.findById(releaseId)

  /** Without decorators, the release as it is stored, to be stored again. */
  def findById(releaseId: String, resolveOptions: ResolveOptions): Release =
    // hasDecorators picks the path: true gives the same result as the one-argument findById, while
    // false handles a ReleaseGetCommand on the repository, skipping Releases.
    if (resolveOptions.hasDecorators) releases.findById(releaseId) else xlrRepository.handle(ReleaseGetCommand(releaseId))

  def updateReleaseProperties(original: Release, updated: Release): Unit = releases.updateReleaseProperties(original, updated)

  def notifyOverdueRelease(release: Release): Unit = releases.notifyOverdueRelease(release)

  /**
   * The count is kept on the template passed in, not on a release made from it.
   */
  def incrementRunningTriggeredReleasesCount(template: Release): Unit = releaseEditor.incrementRunningTriggeredReleasesCount(template)

  def createFromReleaseTrigger(releaseTrigger: ReleaseTrigger): Release = releaseEditor.createFromReleaseTrigger(releaseTrigger)
}
