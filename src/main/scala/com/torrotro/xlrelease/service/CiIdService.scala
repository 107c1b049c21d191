package com.torrotro.xlrelease.service

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import org.springframework.stereotype.Service

/**
 * New item ids: the parent id, then the type's name and a number, e.g.
 * Applications/Release1234567/Phase7654321.
 */
@Service
class CiIdService(repositoryService: RepositoryService) extends RandomInts {

  private def candidate(`type`: Type, parentId: String): String =
    s"$parentId/${`type`.getName}${nextRandomInt(1000000, 10000000)}"

  /** An id that no item under the parent has. */
  def getUniqueId(`type`: Type, parentId: String): String =
    Iterator.continually(candidate(`type`, parentId)).find(id => !repositoryService.exists(id)).get

  /** An id whose last segment no item anywhere in the repository has. */
  def getGloballyUniqueId(`type`: Type, parentId: String): String =
    Iterator.continually(candidate(`type`, parentId)).find { id =>
      repositoryService.list(new SearchParameters().setName(id.substring(id.lastIndexOf('/') + 1))).isEmpty
    }.get
}
