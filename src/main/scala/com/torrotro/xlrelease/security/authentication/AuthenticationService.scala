package com.torrotro.xlrelease.security.authentication

import com.torrotro.deployit.security.authentication.AuthenticationFailureException
import com.torrotro.deployit.util.PasswordEncrypter
import com.torrotro.xlrelease.domain.Task
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.authentication.dao.DaoAuthenticationProvider
import org.springframework.security.core.AuthenticationException
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.stereotype.Service

/**
 * Signs in, on the thread that runs an automated task, the user that its release names to run
 * automated tasks as (with that user's password, against the users of the settings); without one
 * the run has no authentication. The sign-out ends it.
 */
@Service
class AuthenticationService(userDetailsService: UserDetailsService) {

  private val provider = new DaoAuthenticationProvider(userDetailsService)

  def loginScriptUser(task: Task): Unit = {
    val release = task.getRelease
    val authentication = Option(release).flatMap(r => Option(r.getScriptUsername)).filter(_.nonEmpty).map { username =>
      val password = PasswordEncrypter.getInstance.ensureDecrypted(Option(release.getScriptUserPassword).getOrElse(""))
      try provider.authenticate(UsernamePasswordAuthenticationToken.unauthenticated(username, password))
      catch {
        case e: AuthenticationException =>
          throw new AuthenticationFailureException(e, s"Cannot sign in '$username', who runs the automated tasks of release '${release.getTitle}'.")
      }
    }
    SecurityContextHolder.getContext.setAuthentication(authentication.orNull)
  }

  def logoutScriptUser(): Unit = SecurityContextHolder.clearContext()
}
