package com.torrotro.xlrelease.security.authentication

import org.springframework.security.authentication.AbstractAuthenticationToken

/**
 * The authentication of a remote job runner; runners are let in without a user profile.
 */
class RunnerAuthenticationToken(runnerId: String) extends AbstractAuthenticationToken(java.util.Collections.emptyList()) {
  setAuthenticated(true)

  override def getCredentials: AnyRef = ""

  override def getPrincipal: AnyRef = runnerId
}
