package com.torrotro.xlrelease.service

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import com.torrotro.xlrelease.domain.Release
import org.springframework.stereotype.Service

/**
 * Searches the releases and templates of the store.
 */
@Service
class ReleaseSearchService(repositoryService: RepositoryService) {

  /** Whether a release or template anywhere has this name (the last segment of its id). */
  def existsByName(releaseName: String): Boolean =
    !repositoryService.list(new SearchParameters().setType(Type.valueOf(classOf[Release])).setName(releaseName)).isEmpty
}
