/*
 * Stand-in for the platform's type specification, which cannot be had: a CI type that a plugin
 * declares, based on an existing type, with the properties it adds.
 */
package com.torrotro.xlplatform.synthetic

import com.torrotro.deployit.plugin.api.reflect.PropertyKind

/** A declared property; attributes are those of @Property (label, category, required, ...). */
final case class PropertySpecification(name: String, kind: PropertyKind, attributes: java.util.Map[String, AnyRef])

final case class TypeSpecification(typeName: String, superType: String, label: String, description: String,
                                   virtual: Boolean, properties: List[PropertySpecification])
