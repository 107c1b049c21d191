package com.torrotro.xlrelease.service

import org.springframework.stereotype.Service

/**
 * The full names of users, from their profiles.
 */
@Service
class UserInfoResolver(userProfilesService: UserProfilesService) {

  /** Null for a user without a profile or without a full name. */
  def getFullNameOf(username: String): String =
    Option(userProfilesService.findByUsername(username)).map(_.getFullName).orNull

  def getFullNameOrUsernameOf(username: String): String =
    Option(getFullNameOf(username)).filter(_.nonEmpty).getOrElse(username)
}
