/*
 * Checks that AuthenticationService signs a release's script user into the Spring security
 * context, against a user store holding only bot with password pw. It also checks that logout
 * clears the context, that a wrong password throws AuthenticationFailureException, and that a
 * release with no script user leaves the context empty.
 */
package com.torrotro.xlrelease.security.authentication

import com.torrotro.deployit.security.authentication.AuthenticationFailureException
import com.torrotro.xlrelease.domain.{Phase, Release, Task}
import org.junit.jupiter.api.Assertions.{assertEquals, assertNull, assertThrows}
import org.junit.jupiter.api.Test
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.core.userdetails.User
import org.springframework.security.provisioning.InMemoryUserDetailsManager

class AuthenticationServiceTest {

  private val service = new AuthenticationService(new InMemoryUserDetailsManager(User.withUsername("bot").password("{noop}pw").roles("RUNNER").build()))

  /**
   * The task reaches the release only through its phase container, so the phase must be added to
   * the release.
   */
  private def taskRunAs(username: String, password: String): Task = {
    val release = new Release
    release.setScriptUsername(username)
    release.setScriptUserPassword(password)
    val phase = new Phase
    release.addPhase(phase, 0)
    val task = new Task
    task.setContainer(phase)
    task
  }

  @Test
  def theReleasesScriptUserIsSignedInWithItsPasswordOrNoneWithout(): Unit = {
    service.loginScriptUser(taskRunAs("bot", "pw"))
    assertEquals("bot", SecurityContextHolder.getContext.getAuthentication.getName)
    service.logoutScriptUser()
    assertNull(SecurityContextHolder.getContext.getAuthentication)
    assertThrows(classOf[AuthenticationFailureException], () => service.loginScriptUser(taskRunAs("bot", "wrong")))
    // Null credentials give neither a sign-in nor an exception.
    service.loginScriptUser(taskRunAs(null, null))
    assertNull(SecurityContextHolder.getContext.getAuthentication)
  }
}
