package com.torrotro.xlrelease.api.internal

import java.util

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem

/**
 * Adds, under its name, data for the readers of the items to their $metadata.
 */
trait InternalMetadataDecorator[T <: ConfigurationItem] {
  val name: String

  def isApplicableTo(ci: ConfigurationItem): Boolean

  def decorate(cis: util.Collection[T]): Unit
}
