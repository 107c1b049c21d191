package com.torrotro.xlrelease.service

import org.springframework.stereotype.Service

/**
 * The full names of users, from their profiles.
 */
@Service
class UserInfoResolver(userProfilesService: UserProfilesService) {

  /** Null for no user (a task without an owner), a user without a profile or without a full name. */
  def getFullNameOf(username: String): String =
    Option(username).flatMap(name => Option(userProfilesService.findByUsername(name))).map(_.getFullName).orNull

  def getFullNameOrUsernameOf(username: String): String =
    Option(getFullNameOf(username)).filter(_.nonEmpty).getOrElse(username)
}
