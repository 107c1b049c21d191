/*
 * Boots the application with its web server and sends a Basic-authenticated GET to the repository
 * CI endpoint under several credentials. It expects 200 for admin, 403 for alice, whose profile
 * also disallows login, and 401 for an unknown user or a wrong password.
 */
package com.torrotro.xlrelease.security

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.Base64

import com.torrotro.xlrelease.booter.XlrBooter
import com.torrotro.xlrelease.service.UserProfilesService
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse}
import org.junit.jupiter.api.Test
import org.springframework.boot.web.context.WebServerApplicationContext

class XlrSecurityConfigurationTest {

  @Test
  def theAdminGetsInAUserGetsAProfileButNoLoginUnderTheLicenceAndAStrangerIsRefused(): Unit = {
    val context = XlrBooter.start()
    try {
      val port = context.asInstanceOf[WebServerApplicationContext].getWebServer.getPort
      // Each call builds a new client and discards the body, since only the status code is
      // compared.
      def status(credentials: String): Int = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(s"http://localhost:$port/repository/ci/Applications"))
          .header("Authorization", "Basic " + Base64.getEncoder.encodeToString(credentials.getBytes)).build(),
        HttpResponse.BodyHandlers.discarding()).statusCode()
      assertEquals(200, status("admin:admin"))
      assertEquals(403, status("alice:alice"))
      assertFalse(context.getBean(classOf[UserProfilesService]).findByUsername("alice").isLoginAllowed)
      assertEquals(401, status("stranger:secret"))
      assertEquals(401, status("alice:wrong"))
    } finally XlrBooter.stop()
  }
}
