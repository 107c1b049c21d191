/*
 * A Spring component that, as an initializing upgrade tied to XL Release version 4.7.0#4, makes
 * sure a fixed set of root directories exists in the repository. doUpgrade delegates to
 * createRootDirectories, which calls the inherited createIfMissing for each path, so existing
 * directories are left alone on reruns.
 */
package com.torrotro.xlrelease.initialize

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.APPLICATIONS
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.server.api.upgrade.Version
import com.torrotro.xlrelease.repository.{Calendar, Configurations, UserProfiles}
import com.torrotro.xlrelease.upgrade.Components._
import com.torrotro.xlrelease.upgrade.common.BaseInitializingUpgrade
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class RootInitializer @Autowired()(implicit repositoryService: RepositoryService) extends BaseInitializingUpgrade with RepositoryHelper with Logging {
  import RootInitializer._

  override def upgradeVersion(): Version = Version.valueOf(XL_RELEASE_COMPONENT, "4.7.0#4")

  /**
   * Always reports success; there is no path that returns false.
   */
  override def doUpgrade(): Boolean = {
    createRootDirectories()
    true
  }

  def createRootDirectories() {
    logger.info("Initializing directories")
    createIfMissing(ACTIVITY_LOGS_DIR)
    createIfMissing(Configurations.CUSTOM_CONFIGURATION_ROOT)
    createIfMissing(UserProfiles.ROOT)
    createIfMissing(Calendar.CALENDAR_DIRECTORY)
    createIfMissing("Configuration/taskAccess")
  }
}

object RootInitializer {
  /**
   * Built from the Applications root node name, so a root named Applications gives
   * Applications/ActivityLogs.
   */
  val ACTIVITY_LOGS_DIR = s"${APPLICATIONS.getRootNodeName}/ActivityLogs"
}
