/*
 * Counts user profiles whose loginAllowed property is stored as "true" by listing every matching
 * profile from the repository service and taking the size of that list, so each call runs a new
 * search.
 */
package com.torrotro.xlrelease.repository

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import com.torrotro.xlrelease.configuration.UserProfile
import org.springframework.stereotype.Component

/**
 * Counts the stored user profiles that may log in.
 */
@Component
class RepositoryUserCountStrategy(repositoryService: RepositoryService) extends UserCountStrategy {

  override def countUserWithLoginAllowed(): Int =
    repositoryService.list(new SearchParameters().setType(Type.valueOf(classOf[UserProfile])).addProperty("loginAllowed", "true")).size
}
