/*
 * Spring condition that matches only while the events.EventBasedTrigger type's descriptor is not
 * virtual, so beans gated by it load only then.
 */
package com.torrotro.xlrelease.config

import com.torrotro.deployit.plugin.api.reflect.Type
import org.springframework.context.annotation.{Condition, ConditionContext}
import org.springframework.core.`type`.AnnotatedTypeMetadata

/**
 * Enable Spring beans when the events.EventBasedTrigger type is not virtual
 */
class WebhookFeatureToggleCondition extends Condition {

  /**
   * Ignores context and metadata; the answer depends only on the type registry.
   */
  override def matches(context: ConditionContext, metadata: AnnotatedTypeMetadata): Boolean = matches()

  def matches(): Boolean = {
    !Type.valueOf("events.EventBasedTrigger").getDescriptor.isVirtual
  }
}
