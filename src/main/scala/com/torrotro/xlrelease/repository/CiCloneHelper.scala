package com.torrotro.xlrelease.repository

import java.util
import java.util.IdentityHashMap

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem

import scala.jdk.CollectionConverters._

object CiCloneHelper {

  /**
   * A copy of the item and of every item it contains; inside the copy, references between these items
   * point to their copies, references to other items stay as they are.
   */
  def cloneCi[T <: ConfigurationItem](ci: T): T = {
    val clones = new IdentityHashMap[ConfigurationItem, ConfigurationItem]
    def copyTree(item: ConfigurationItem): Unit = if (!clones.containsKey(item)) {
      val copy: ConfigurationItem = item.getType.getDescriptor.newInstance(item.getId)
      copy.set$token(item.get$token)
      clones.put(item, copy)
      CiHelper.containedItems(item).forEach(copyTree)
    }
    def copyValue(value: AnyRef): AnyRef = value match {
      case item: ConfigurationItem => clones.getOrDefault(item, item)
      case items: util.Set[_] => new util.LinkedHashSet[AnyRef](items.asScala.map(v => copyValue(v.asInstanceOf[AnyRef])).asJava)
      case items: util.Collection[_] => new util.ArrayList[AnyRef](items.asScala.map(v => copyValue(v.asInstanceOf[AnyRef])).asJavaCollection)
      case map: util.Map[_, _] => new util.LinkedHashMap[AnyRef, AnyRef](map.asInstanceOf[util.Map[AnyRef, AnyRef]])
      case date: util.Date => new util.Date(date.getTime)
      case other => other
    }
    copyTree(ci)
    clones.forEach { (original, copy) =>
      original.getType.getDescriptor.getPropertyDescriptors.forEach(pd => pd.set(copy, copyValue(pd.get(original))))
    }
    clones.get(ci).asInstanceOf[T]
  }

  /** A copy of each item (cloneCi). */
  def cloneCis[T <: ConfigurationItem](cis: util.List[T]): util.List[T] = new util.ArrayList[T](cis.asScala.map(cloneCi(_)).asJava)
}
