/*
 * Finds the principals in the session registry whose name equals the given username and expires
 * each of their sessions that is not already expired. nameOf reads the username of a UserDetails
 * principal and uses the string form of any other principal.
 */
package com.torrotro.xlrelease.security

import org.springframework.security.core.session.SessionRegistry
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._

/**
 * Ends the HTTP sessions of a user.
 */
@Service
class SessionService(sessionRegistry: SessionRegistry) {

  def disconnect(username: String): Unit =
    sessionRegistry.getAllPrincipals.asScala
      .filter(principal => SessionService.nameOf(principal) == username)
      .flatMap(principal => sessionRegistry.getAllSessions(principal, false).asScala)
      .foreach(_.expireNow())
}

object SessionService {
  private def nameOf(principal: AnyRef): String = principal match {
    case details: org.springframework.security.core.userdetails.UserDetails => details.getUsername
    case other => String.valueOf(other)
  }
}
