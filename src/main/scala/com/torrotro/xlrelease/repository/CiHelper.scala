package com.torrotro.xlrelease.repository

import com.torrotro.deployit.plugin.api.reflect.PropertyKind
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem

import scala.jdk.CollectionConverters._

object CiHelper {

  val TO_ID: ConfigurationItem => String = _.getId

  /** Drops the store's version from the item and from every child it contains. */
  def eraseTokens(ci: ConfigurationItem): Unit = {
    ci.set$token(null)
    ci.getType.getDescriptor.getPropertyDescriptors.asScala.filter(_.isNested).foreach { pd =>
      Option(pd.get(ci).asInstanceOf[java.util.Collection[ConfigurationItem]]).foreach(_.asScala.foreach(eraseTokens))
    }
  }

  /**
   * The items that the item contains: the children of its collections and the items that it refers
   * to and that are stored under its id (a task's script, a variable's value provider).
   */
  def containedItems(ci: ConfigurationItem): java.util.List[ConfigurationItem] =
    ci.getType.getDescriptor.getPropertyDescriptors.asScala.toSeq.flatMap { pd =>
      if (pd.isNested) Option(pd.get(ci).asInstanceOf[java.util.Collection[ConfigurationItem]]).toSeq.flatMap(_.asScala)
      else if (pd.getKind == PropertyKind.CI && !pd.isParentReference) Option(pd.get(ci).asInstanceOf[ConfigurationItem]).filter(isOwnedBy(ci, _)).toSeq
      else Nil
    }.asJava

  /**
   * The item and the items stored under it by reference anywhere below it, which the store does not
   * write with the item's children: what to write for the item and all it contains.
   */
  def withOwnedItems(ci: ConfigurationItem): Seq[ConfigurationItem] = {
    val seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap[ConfigurationItem, java.lang.Boolean])
    def owned(item: ConfigurationItem): Seq[ConfigurationItem] = if (!seen.add(item)) Nil else {
      val direct = containedItems(item).asScala.toSeq
      direct.filterNot(child => isNestedIn(item, child)) ++ direct.flatMap(owned)
    }
    ci +: owned(ci)
  }

  private def isNestedIn(parent: ConfigurationItem, child: ConfigurationItem): Boolean =
    parent.getType.getDescriptor.getPropertyDescriptors.asScala.exists { pd =>
      pd.isNested && Option(pd.get(parent).asInstanceOf[java.util.Collection[ConfigurationItem]]).exists(_.asScala.exists(_ eq child))
    }

  private def isOwnedBy(owner: ConfigurationItem, item: ConfigurationItem): Boolean =
    owner.getId != null && item.getId != null && item.getId.startsWith(owner.getId + "/")

  /** Gives the item the new id, and each item it contains an id under it with the same last segment. */
  def rewriteWithNewId(ci: ConfigurationItem, newId: String): Unit = {
    val contained = containedItems(ci).asScala.toList
    ci.setId(newId)
    contained.filter(_.getId != null).foreach(child => rewriteWithNewId(child, s"$newId/${Ids.getName(child.getId)}"))
  }
}
