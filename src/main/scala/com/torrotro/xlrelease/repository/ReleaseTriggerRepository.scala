/*
 * Declares storage operations for release triggers: lookup, creation under a template, update,
 * deletion, and listing a template's enabled triggers.
 */
package com.torrotro.xlrelease.repository

import com.torrotro.xlrelease.domain.ReleaseTrigger

import java.util.{List => JList}

trait ReleaseTriggerRepository {

  def find(triggerId: String): ReleaseTrigger

  def create(templateId: String, releaseTrigger: ReleaseTrigger): ReleaseTrigger

  def update(releaseTrigger: ReleaseTrigger)

  def delete(triggerId: String)

  /**
   * Yields a Java list of strings, not trigger objects.
   */
  def findEnabledReleaseTriggers(templateId: String): JList[String]
}
