/*
 * Starts the application on an emptied store and checks that the five sample templates appear
 * inside one titled folder, in a fixed order and not directly under Applications. It also checks
 * that the welcome template's two teams sit directly under it. After deleting that folder, it
 * reruns the sample and tutorials-folder upgrades with createSampleTemplates turned off and checks
 * that Applications then holds only ActivityLogs.
 */
package com.torrotro.xlrelease.initialize

import java.io.File

import com.torrotro.deployit.repository.{RepositoryService, SearchParameters}
import com.torrotro.xlrelease.booter.XlrBooter
import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.domain.folder.Folder
import com.torrotro.xlrelease.repository.{Ids, Teams, XlrQueries, XlrRepository}
import com.torrotro.xlrelease.service.FolderService
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SampleTemplatesInitializationTest {

  private val folder = "Applications/FolderSamplesAndTutorials"
  private val names = Seq("ReleaseTemplate_configure", "ReleaseTemplate_sample", "ReleaseTemplate_sample_with_Deployit", "ReleaseTemplate_tour", "ReleaseTemplate_welcome")

  @Test
  def createsTheSamplesAtTheFirstStartInTheirFolderAndNothingWhenTurnedOff(): Unit = {
    // Removing the store file makes this boot see a new store, so the first-start initializations
    // run.
    new File(XlrConfig.getInstance().repository.workDir, "repository.json").delete()
    val context = XlrBooter.start()
    try {
      val repository = context.getBean(classOf[RepositoryService])
      val templates = repository.list(new SearchParameters().setParent(folder)).asScala.map(_.getId).toSeq
      // Compares the listed ids as an ordered sequence, so the templates must be listed in the
      // order of names.
      assertEquals(names.map(name => s"$folder/$name"), templates)
      assertEquals("Samples & Tutorials", repository.read[Folder](folder).getTitle)
      assertFalse(names.exists(name => repository.exists(s"Applications/$name")))
      val welcomeTeams = context.getBean(classOf[Teams]).getStoredTeams(s"$folder/ReleaseTemplate_welcome").asScala
      assertEquals(Seq("Release Admin", "Template Owner"), welcomeTeams.map(_.getTeamName).sorted)
      // Every team of the welcome template has the template itself as its parent id.
      assertTrue(welcomeTeams.forall(team => Ids.getParentId(team.getId) == s"$folder/ReleaseTemplate_welcome"))

      repository.delete(folder)
      // The config sets only the work directory and the switch, with no fallback to the full
      // configuration.
      val off = new XlrConfig(ConfigFactory.parseString("xl { repository.workDir = work, initialization.createSampleTemplates = false }"))
      val xlrRepository = context.getBean(classOf[XlrRepository])
      val xlrQueries = context.getBean(classOf[XlrQueries])
      new SampleTemplatesInitialization(xlrRepository, xlrQueries, off).doUpgrade()
      new TutorialsFolderInitialization(context.getBean(classOf[FolderService]), xlrRepository, xlrQueries, off, context.getBean(classOf[Teams])).doUpgrade()
      // Neither upgrade recreated the folder or the templates, so only ActivityLogs is left under
      // Applications.
      assertEquals(Seq("Applications/ActivityLogs"), repository.list(new SearchParameters().setParent("Applications")).asScala.map(_.getId).toSeq)
    } finally XlrBooter.stop()
  }
}
