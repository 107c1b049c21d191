package com.torrotro.xlrelease.booter.osgi

import java.util

import com.torrotro.deployit.plugin.api.reflect.PropertyKind
import com.torrotro.xlplatform.synthetic.{PropertySpecification, TypeSpecification}
import grizzled.slf4j.Logging
import org.osgi.framework.{Bundle, Constants}
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

import scala.jdk.CollectionConverters._
import scala.util.{Try, Using}

object OsgiBundleTypeSpecificationRepository {
  /** The bundle entry that lists the CI types a plugin declares. */
  val TypesEntry = "plugin-types.json"
}

/**
 * The CI types that the installed plugin bundles declare, each in a plugin-types.json at its root:
 * a list of {"type", "extends", "label", "description", "virtual", "properties"}, each property a
 * {"name", "kind"} with the attributes of @Property (label, category, required, password, ...).
 */
class OsgiBundleTypeSpecificationRepository(control: OsgiRuntimeControl) extends Logging {
  import OsgiBundleTypeSpecificationRepository._

  /** The types of every bundle installed in the runtime; none while it is stopped. */
  def findAll: List[TypeSpecification] =
    Option(control.getBundleContext).toList.flatMap(_.getBundles.toList).filter(_.getBundleId != Constants.SYSTEM_BUNDLE_ID).flatMap(findForBundle)

  /** The bundle's types; a file that cannot be read is logged and gives none. */
  def findForBundle(bundle: Bundle): List[TypeSpecification] =
    Option(bundle.getEntry(TypesEntry)).toList.flatMap { url =>
      Try(Using.resource(url.openStream())(JsonMapper.shared().readTree(_)).iterator.asScala.map(toSpecification).toList)
        .recover { case e: Exception =>
          logger.error(s"Cannot read the types of OSGi bundle ${bundle.getSymbolicName}", e)
          Nil
        }.get
    }

  private def toSpecification(node: JsonNode): TypeSpecification =
    TypeSpecification(node.path("type").asString, node.path("extends").asString, node.path("label").asString(""),
      node.path("description").asString(""), node.path("virtual").asBoolean(false),
      node.path("properties").iterator.asScala.map(toPropertySpecification).toList)

  private def toPropertySpecification(node: JsonNode): PropertySpecification = {
    val attributes = new util.HashMap[String, AnyRef]
    node.properties.asScala.filterNot(e => e.getKey == "name" || e.getKey == "kind").foreach { e =>
      attributes.put(e.getKey, if (e.getValue.isBoolean) java.lang.Boolean.valueOf(e.getValue.asBoolean) else e.getValue.asString)
    }
    PropertySpecification(node.path("name").asString, PropertyKind.valueOf(node.path("kind").asString("STRING")), attributes)
  }
}
