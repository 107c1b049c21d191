/*
 * Boots the application, creates a release owned by bob with a team granting release#view to the
 * role dev, then signs in four users in turn and checks PermissionChecker.canView for each. The
 * owner, a holder of dev and a holder of ADMIN are expected to see it; a holder of only qa is not.
 */
package com.torrotro.xlrelease.security

import com.torrotro.xlrelease.booter.XlrBooter
import com.torrotro.xlrelease.domain.{Release, Team}
import com.torrotro.xlrelease.repository.Teams
import com.torrotro.xlrelease.service.ReleaseEditor
import org.junit.jupiter.api.Assertions.{assertFalse, assertTrue}
import org.junit.jupiter.api.Test
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder

class PermissionCheckerTest {

  /**
   * Replaces the current authentication; each role gets Spring's ROLE_ prefix, so "dev" becomes
   * the authority ROLE_dev, and no roles give an empty authority list.
   */
  private def signIn(name: String, roles: String*): Unit = SecurityContextHolder.getContext.setAuthentication(
    new UsernamePasswordAuthenticationToken(name, "", java.util.List.of(roles.map(r => new SimpleGrantedAuthority(s"ROLE_$r")): _*)))

  @Test
  def aReleaseIsSeenByTheMembersOfItsTeamsByNameOrRoleAndByAnAdmin(): Unit = {
    val context = XlrBooter.start()
    try {
      val data = new Release
      data.setTitle("Guarded")
      data.setOwner("bob")
      // One day (86 400 000 ms) after now.
      data.setScheduledStartDate(new java.util.Date(System.currentTimeMillis() + 86400000L))
      val release = context.getBean(classOf[ReleaseEditor]).createWithoutTemplate(data)
      val viewers = new Team
      viewers.setTeamName("Viewers")
      viewers.setRoles(java.util.List.of("dev"))
      viewers.setPermissions(java.util.List.of("release#view"))
      context.getBean(classOf[Teams]).create(release.getId, viewers)
      val checker = context.getBean(classOf[PermissionChecker])

      signIn("bob")
      assertTrue(checker.canView(release.getId), "a member of the release admin team")
      signIn("carol", "dev")
      assertTrue(checker.canView(release.getId), "a holder of a team's role")
      signIn("dave", "qa")
      assertFalse(checker.canView(release.getId))
      // erin holds no team role, so the assertion expects ROLE_ADMIN alone to grant viewing.
      signIn("erin", "ADMIN")
      assertTrue(checker.canView(release.getId))
    } finally {
      // Cleared before stopping so the last sign-in does not stay on this thread for later tests.
      SecurityContextHolder.clearContext()
      XlrBooter.stop()
    }
  }
}
