/*
 * Deletes the repository.json store file, then starts and stops the application twice, reading the
 * token of five root directories after each start. Non-null tokens after the first start show that
 * the directories are created on a new store. Equal tokens after the second start show that they
 * are not written again.
 */
package com.torrotro.xlrelease.initialize

import java.io.File

import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.xlrelease.booter.XlrBooter
import com.torrotro.xlrelease.config.XlrConfig
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

class RootInitializerTest {

  private val directories = Seq("Applications/ActivityLogs", "Configuration/Custom", "Configuration/Users",
    "Configuration/Calendar", "Configuration/taskAccess")

  /**
   * Stops the booter in a finally block, so a failed read still shuts the application down before
   * the next start.
   */
  private def tokensAfterAStart(): Seq[String] = {
    val repository = XlrBooter.start().getBean(classOf[RepositoryService])
    try directories.map(id => repository.read[com.torrotro.deployit.plugin.api.udm.ConfigurationItem](id).get$token)
    finally XlrBooter.stop()
  }

  @Test
  def createsTheRootDirectoriesOnANewStoreOnlyOnce(): Unit = {
    new File(XlrConfig.getInstance().repository.workDir, "repository.json").delete()
    val first = tokensAfterAStart()
    assertTrue(first.forall(_ != null))
    assertEquals(first, tokensAfterAStart())
  }
}
