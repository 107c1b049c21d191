/*
 * An initializing upgrade for version 6.0.0#5 that, when sample templates are enabled in
 * configuration, creates a samples-and-tutorials folder under the root folder and moves the known
 * sample templates into it. The folder is created before the moves because every move targets its
 * id. Each template still present first has its enabled release triggers switched off, and the
 * welcome template's teams are also saved again under its new id.
 */
package com.torrotro.xlrelease.initialize

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.server.api.upgrade.Version
import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.domain.folder.Folder
import com.torrotro.xlrelease.initialize.TutorialsFolderInitialization.{SAMPLES_AND_TUTORIALS_FOLDER_ID, SAMPLES_AND_TUTORIALS_FOLDER_NAME}
import com.torrotro.xlrelease.repository._
import com.torrotro.xlrelease.service.FolderService
import com.torrotro.xlrelease.upgrade.Components.XL_RELEASE_COMPONENT
import com.torrotro.xlrelease.upgrade.common.BaseInitializingUpgrade
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.collection.JavaConverters._

@Component
class TutorialsFolderInitialization @Autowired() (
                                                   foldersService: FolderService,
                                                   xlrRepository: XlrRepository,
                                                   xlrQueries: XlrQueries,
                                                   xlrConfig: XlrConfig,
                                                   teams: Teams
                                                 ) extends BaseInitializingUpgrade with Logging {

  override def upgradeVersion(): Version = Version.valueOf(XL_RELEASE_COMPONENT, "6.0.0#5")

  override def doUpgrade(): Boolean = {
    // With the flag off nothing is created or moved, yet doUpgrade still returns true.
    if (xlrConfig.initialization_createSampleTemplates) {
      createSampleAndTutorialsFolderIfNeeded()
      moveSampleTemplates()
    }
    true
  }

  private def createSampleAndTutorialsFolderIfNeeded(): Unit = {
    if (!foldersService.exists(SAMPLES_AND_TUTORIALS_FOLDER_ID)) {
      logger.info(s"Creating $SAMPLES_AND_TUTORIALS_FOLDER_NAME Folder")
      // The folder gets the fixed id, so the existence check above finds it on later runs.
      val samplesAndTutorialsFolder = Type.valueOf(classOf[Folder]).getDescriptor.newInstance(SAMPLES_AND_TUTORIALS_FOLDER_ID).asInstanceOf[Folder]
      samplesAndTutorialsFolder.setTitle(SAMPLES_AND_TUTORIALS_FOLDER_NAME)
      foldersService.create(Folder.ROOT_FOLDER_ID, samplesAndTutorialsFolder)
    }
  }

  private def moveSampleTemplates(): Unit = {
    val sampleTemplateIds = Seq(
      "Applications/ReleaseTemplate_configure",
      "Applications/ReleaseTemplate_sample",
      "Applications/ReleaseTemplate_sample_with_Deployit",
      "Applications/ReleaseTemplate_tour",
      "Applications/ReleaseTemplate_welcome"
    )

    // Templates already moved or removed are skipped, so a rerun after a partial move handles only
    // those still at their old ids.
    val sampleTemplateIdsThatStillExist = sampleTemplateIds.filter(sampleTemplateId => xlrQueries.query(ReleaseExistsQuery(sampleTemplateId)))
    sampleTemplateIdsThatStillExist.foreach { templateId =>
      findAndDisableTriggers(templateId)
      // The welcome template's teams are stored again under the moved template
      templateId match {
        case "Applications/ReleaseTemplate_welcome" =>
          val welcomeTeams = teams.getStoredTeams(templateId)
          // Teams are read before the move, this call passes false as the third argument, and the
          // returned id is where the teams are saved afterwards.
          val newTemplateId = foldersService.moveTemplate(SAMPLES_AND_TUTORIALS_FOLDER_ID, templateId, false)
          welcomeTeams.forEach { team =>
            // Clearing each team's id keeps the old template-scoped ids from being carried over
            // when the teams are saved under the new template.
            team.setId(null)
          }
          teams.saveTeamsToPlatform(newTemplateId, welcomeTeams)
        case _ =>
          foldersService.moveTemplate(SAMPLES_AND_TUTORIALS_FOLDER_ID, templateId)
      }
    }
  }

  private def findAndDisableTriggers(templateId: String): Unit = {
    // The template is read with depth 3, and only triggers that are currently enabled are changed.
    val template = xlrRepository.handle(ReleaseGetCommand(templateId, depth = 3))
    val enabledTriggers = template.getReleaseTriggers.asScala.filter(_.isEnabled)
    enabledTriggers.foreach { rt =>
      logger.info(s"Disabling release trigger ${rt.getTitle} of template $templateId before move")
      rt.setEnabled(false)
      // Each trigger is persisted on its own, with its existing variables passed back unchanged.
      xlrRepository.handle(ReleaseTriggerUpdateCommand(rt, rt.getVariables))
    }
  }

}

object TutorialsFolderInitialization {
  val SAMPLES_AND_TUTORIALS_FOLDER_NAME = "Samples & Tutorials"
  /**
   * Resolves to the root folder id followed by /FolderSamplesAndTutorials; this one id serves the
   * existence check, the creation and the move target.
   */
  val SAMPLES_AND_TUTORIALS_FOLDER_ID: String = s"${Folder.ROOT_FOLDER_ID}/FolderSamplesAndTutorials"

}
