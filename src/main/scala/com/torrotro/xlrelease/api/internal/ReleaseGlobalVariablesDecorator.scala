/*
 * Attaches the global variables to each release's metadata under one shared key, using a variable
 * service injected by Spring. Each decorate call looks the variables up once and stores that same
 * result on every release it receives.
 */
package com.torrotro.xlrelease.api.internal

import java.util

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.xlrelease.api.internal.ReleaseGlobalVariablesDecorator.GLOBAL_VARIABLES
import com.torrotro.xlrelease.domain.Release
import com.torrotro.xlrelease.service.VariableService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.collection.JavaConverters._

object ReleaseGlobalVariablesDecorator {
  val GLOBAL_VARIABLES: String = "globalVariables"
}

@Component
class ReleaseGlobalVariablesDecorator @Autowired()(variableService: VariableService) extends InternalMetadataDecorator[Release] {

  override val name: String = GLOBAL_VARIABLES

  override def isApplicableTo(ci: ConfigurationItem): Boolean = ci.isInstanceOf[Release]

  override def decorate(cis: util.Collection[Release]): Unit = {
  /**
   * This runs once per call, not once per release, and it still runs when the collection is empty.
   */
  val globalVariables = variableService.findGlobalVariablesOrEmpty()
    cis.asScala.foreach(release => release.get$metadata().put(GLOBAL_VARIABLES, globalVariables))
  }
}
