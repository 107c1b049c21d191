/*
 * Reads job runners out of the configuration item store by their type.
 */
package com.torrotro.xlrelease.repository

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import com.torrotro.xlrelease.domain.runner.JobRunner
import org.springframework.stereotype.Repository

/**
 * The job runners among the configurations.
 */
@Repository
class JobRunnerRepository(repositoryService: RepositoryService) {

  /**
   * Filters by the JobRunner type alone, because no parent or depth is set on the search
   * parameters.
   */
  def findAll(): java.util.List[JobRunner] = repositoryService.listEntities(new SearchParameters().setType(Type.valueOf(classOf[JobRunner])))
}
