/*
 * Checks that WebhookFeatureToggleCondition matches only when the global descriptor registry holds
 * a non-virtual events.EventBasedTrigger type. The type is registered twice with the flag flipped
 * in between, and it is unregistered in a finally block so other tests don't see it.
 */
package com.torrotro.xlrelease.config

import com.torrotro.deployit.plugin.api.reflect.{Descriptor, DescriptorRegistry, Type}
import com.torrotro.deployit.repository.core.Directory
import org.junit.jupiter.api.Assertions.{assertFalse, assertTrue}
import org.junit.jupiter.api.Test

class WebhookFeatureToggleConditionTest {

  /**
   * Declares the type under the Directory descriptor with an empty label and description, so the
   * virtual flag is the only thing the two checks vary.
   */
  private def declareEventBasedTrigger(virtual: Boolean): Unit = DescriptorRegistry.register(
    new Descriptor(Type.valueOf("events.EventBasedTrigger"), Type.valueOf(classOf[Directory]).getDescriptor, "", "", virtual))

  @Test
  def matchesOnlyWhenTheEventBasedTriggerTypeIsNotVirtual(): Unit = {
    try {
      declareEventBasedTrigger(virtual = true)
      assertFalse(new WebhookFeatureToggleCondition().matches())
      declareEventBasedTrigger(virtual = false)
      assertTrue(new WebhookFeatureToggleCondition().matches())
    } finally DescriptorRegistry.unregister(Type.valueOf("events.EventBasedTrigger"))
  }
}
