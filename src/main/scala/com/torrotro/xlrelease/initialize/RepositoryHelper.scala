/*
 * Helpers that create repository items only when absent. Each method first asks the implicit
 * RepositoryService whether the id exists and does nothing if it does, so callers can run them
 * repeatedly without duplicate-creation attempts.
 */
package com.torrotro.xlrelease.initialize

import com.torrotro.deployit.plugin.api.reflect.{DescriptorRegistry, Type}
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.core.Directory
import com.torrotro.deployit.repository.RepositoryService
import grizzled.slf4j.Logging

trait RepositoryHelper extends Logging {

  def createIfMissing(directoryPath: String)(implicit repositoryService: RepositoryService) {
    if (!repositoryService.exists(directoryPath)) {
      val directory = new Directory
      directory.setId(directoryPath)
      logger.debug(s"Creating directory: $directoryPath")
      repositoryService.create(directory)
    }
  }

  def createCiIfMissing[C <: ConfigurationItem](id: String, `type`: Class[C])(implicit repositoryService: RepositoryService) {
    if (!repositoryService.exists(id)) {
      // The CI is built from the descriptor looked up for the class's Type rather than by
      // constructing C directly, and receives id as its identifier.
      val descriptor = DescriptorRegistry.getDescriptor(Type.valueOf(`type`))
      val ci: ConfigurationItem = descriptor.newInstance(id)
      logger.debug(s"Creating CI: $id")
      repositoryService.create(ci)
    }
  }
}
