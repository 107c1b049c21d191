/*
 * For each requested name in turn, every decorator with that name runs once on just the items its
 * isApplicableTo accepts. A name that matches no decorator does nothing.
 */
package com.torrotro.xlrelease.api.internal

import java.util

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import org.springframework.stereotype.Service

import scala.jdk.CollectionConverters._

/**
 * Runs the decorators of the given names on the items they apply to.
 */
@Service
class InternalMetadataDecoratorService(decorators: util.List[InternalMetadataDecorator[_ <: ConfigurationItem]]) {

  def decorate(ci: ConfigurationItem, decoratorNames: util.List[String]): Unit =
    decorate(util.Collections.singletonList(ci), decoratorNames)

  def decorate(cis: util.Collection[_ <: ConfigurationItem], decoratorNames: util.List[String]): Unit =
    decoratorNames.forEach { name =>
      decorators.asScala.filter(_.name == name).foreach { decorator =>
        val applicable = cis.asScala.filter(decorator.isApplicableTo).toSeq
        // The cast holds only because the items were filtered by isApplicableTo just above. The
        // decorator runs even when the filtered list is empty.
        decorator.asInstanceOf[InternalMetadataDecorator[ConfigurationItem]].decorate(applicable.asJava)
      }
    }
}
