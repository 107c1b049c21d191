/*
 * Creates a repository Directory at the given path only when nothing exists there yet, using the
 * implicitly supplied RepositoryService, and leaves any existing item at that path untouched.
 */
package com.torrotro.xlrelease.initialize

import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.repository.core.Directory
import grizzled.slf4j.Logging

trait DirectoryInitializer extends Logging {
  def createIfMissing(directoryPath: String)(implicit repositoryService: RepositoryService) {
    if (!repositoryService.exists(directoryPath)) {
      val directory = new Directory
      directory.setId(directoryPath)
      logger.debug(s"Creating directory: $directoryPath")
      repositoryService.create(directory)
    }
  }
}
