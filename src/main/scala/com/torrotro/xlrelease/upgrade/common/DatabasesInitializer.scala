/*
 * An upgrade step that drops and then recreates the reporting database tables, and also the
 * release repository tables when that optional initializer is present.
 */
package com.torrotro.xlrelease.upgrade.common

import com.google.common.annotations.VisibleForTesting
import com.torrotro.deployit.server.api.upgrade.Version
import com.torrotro.xlrelease.db.XLReleaseDbInitializer
import com.torrotro.xlrelease.upgrade.Components.XL_RELEASE_COMPONENT
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.{Autowired, Qualifier}

class DatabasesInitializer @Autowired() (
  @Qualifier("reportingDbInitializer") reportingInit: XLReleaseDbInitializer
) extends BaseInitializingUpgrade with Logging {

  /**
   * This bean is optional. It stays null when no bean is wired, so each use checks for null first.
   */
  @Autowired(required = false) @Qualifier("xlrRepositoryDbInitializer") var releasesInit: XLReleaseDbInitializer = _

  override def doUpgrade(): Boolean = {
    // Tables are dropped before init, so both schemas are built again from empty.
    dropTables()

    reportingInit.init()
    if (releasesInit != null) releasesInit.init()

    true
  }

  @VisibleForTesting
  def dropTables(): Unit = {
    reportingInit.dropMyTables()

    if (releasesInit != null) releasesInit.dropMyTables()
  }

  override def upgradeVersion(): Version = Version.valueOf(XL_RELEASE_COMPONENT, "4.7.0#3")
}
