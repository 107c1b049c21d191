package com.torrotro.xlrelease.serialization.json.utils

import java.nio.charset.StandardCharsets.UTF_8

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.xlrelease.service.ArchivingService
import tools.jackson.databind.json.JsonMapper

/**
 * The JSON form of an item: its id, type and properties, the items it contains written inside it,
 * the others by their ids (as the archive keeps releases).
 */
object CiSerializerHelper {

  def serialize(ci: ConfigurationItem): String = ArchivingService.toJson(ci).toString

  /**
   * The item of the JSON, in the parent item when one is given (its parent reference set); a
   * property that the JSON leaves out is empty, as serialize leaves out the empty ones.
   */
  def deserialize(json: String, parent: ConfigurationItem): ConfigurationItem = {
    val ci = ArchivingService.fromJson(json.getBytes(UTF_8))
    val node = JsonMapper.shared().readTree(json)
    ci.getType.getDescriptor.getPropertyDescriptors.forEach { pd =>
      if (pd.isParentReference) Option(parent).foreach(pd.set(ci, _))
      else if (!pd.isNested && !node.has(pd.getName)) pd.set(ci, null)
    }
    ci
  }
}
