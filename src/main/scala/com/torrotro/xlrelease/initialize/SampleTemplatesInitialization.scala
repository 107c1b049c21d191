package com.torrotro.xlrelease.initialize

import java.io.InputStream

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.server.api.upgrade.Version
import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.domain.Release
import com.torrotro.xlrelease.domain.events.Imported
import com.torrotro.xlrelease.repository.{ReleaseCreateCommand, ReleaseExistsQuery, XlrQueries, XlrRepository}
import com.torrotro.xlrelease.upgrade.Components.XL_RELEASE_COMPONENT
import com.torrotro.xlrelease.upgrade.common.BaseInitializingUpgrade
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * Creates the sample templates of sample-templates.json in the root folder, when the settings ask
 * for them; a template that exists already is left as it is. Its version puts it before the
 * upgrades that change the samples and before TutorialsFolderInitialization, which moves them.
 */
@Component
class SampleTemplatesInitialization @Autowired()(xlrRepository: XlrRepository, xlrQueries: XlrQueries, xlrConfig: XlrConfig)
  extends BaseInitializingUpgrade with Logging {

  override def upgradeVersion(): Version = Version.valueOf(XL_RELEASE_COMPONENT, "4.0.0#1")

  override def doUpgrade(): Boolean = {
    if (xlrConfig.initialization_createSampleTemplates) {
      val templates = Using.resource(getClass.getResourceAsStream(SampleTemplatesInitialization.SAMPLE_TEMPLATES))(SampleTemplatesInitialization.readCis)
      templates.collect { case template: Release => template }.filterNot(template => xlrQueries.query(ReleaseExistsQuery(template.getId))).foreach { template =>
        logger.info(s"Creating sample template ${template.getId}")
        xlrRepository.handle(ReleaseCreateCommand(template, Imported()))
      }
    }
    true
  }
}

object SampleTemplatesInitialization {
  val SAMPLE_TEMPLATES = "/sample-templates.json"

  /** The items of a JSON array in the form that the REST API writes them: id, type, properties, children inline in their collection. */
  def readCis(json: InputStream): Seq[ConfigurationItem] = new ObjectMapper().readTree(json).asScala.map(readCi(_, None)).toSeq

  private def readCi(node: JsonNode, parent: Option[ConfigurationItem]): ConfigurationItem = {
    val descriptor = Type.valueOf(node.get("type").asText).getDescriptor
    val ci: ConfigurationItem = descriptor.newInstance(node.get("id").asText)
    descriptor.getPropertyDescriptors.asScala.foreach { pd =>
      if (pd.isParentReference) parent.foreach(pd.set(ci, _))
      else Option(node.get(pd.getName)).foreach { value =>
        pd.set(ci,
          if (pd.isNested) value.asScala.map(readCi(_, Some(ci))).toList.asJava
          else if (value.isArray) value.asScala.map(_.asText).toList.asJava
          else value.asText)
      }
    }
    ci
  }
}
