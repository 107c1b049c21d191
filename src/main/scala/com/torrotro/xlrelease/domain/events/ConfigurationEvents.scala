package com.torrotro.xlrelease.domain.events

import com.torrotro.xlrelease.domain.Configuration

/**
 * A shared configuration was created, changed or deleted in the configuration store.
 */
trait ConfigurationEvent extends XLReleaseEvent

case class ConfigurationCreatedEvent(conf: Configuration) extends ConfigurationEvent

case class ConfigurationUpdatedEvent(original: Configuration, updated: Configuration) extends ConfigurationEvent

case class ConfigurationDeletedEvent(conf: Configuration) extends ConfigurationEvent
