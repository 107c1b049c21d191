package com.torrotro.xlrelease.repository

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem

import scala.jdk.CollectionConverters._

object CiHelper {

  /** Drops the store's version from the item and from every child it contains. */
  def eraseTokens(ci: ConfigurationItem): Unit = {
    ci.set$token(null)
    ci.getType.getDescriptor.getPropertyDescriptors.asScala.filter(_.isNested).foreach { pd =>
      Option(pd.get(ci).asInstanceOf[java.util.Collection[ConfigurationItem]]).foreach(_.asScala.foreach(eraseTokens))
    }
  }
}
