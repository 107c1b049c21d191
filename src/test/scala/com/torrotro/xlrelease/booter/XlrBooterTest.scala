/*
 * Boots the whole application through XlrBooter, asks its embedded web server for an unknown path
 * over real HTTP and checks that the OSGi runtime manager bean reports running. The booter is
 * stopped in a finally block, so a failed assertion does not leave the server up for later tests.
 */
package com.torrotro.xlrelease.booter

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

import com.torrotro.xlrelease.osgi.OsgiRuntimeLifecycleManager
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import org.springframework.boot.web.context.WebServerApplicationContext

class XlrBooterTest {

  @Test
  def startsAndAnswersOnItsPort(): Unit = {
    val context = XlrBooter.start()
    try {
      val port = context.asInstanceOf[WebServerApplicationContext].getWebServer.getPort
      val response = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(s"http://localhost:$port/no-such-resource"))
          .header("Authorization", "Basic " + java.util.Base64.getEncoder.encodeToString("admin:admin".getBytes)).build(), HttpResponse.BodyHandlers.ofString())
      // A 404 rather than an authentication error shows that the request got past the Basic
      // credentials and reached routing.
      assertEquals(404, response.statusCode())
      assertTrue(context.getBean(classOf[OsgiRuntimeLifecycleManager]).isRunning)
    } finally {
      XlrBooter.stop()
    }
  }
}
