package com.torrotro.xlrelease.actors.initializer

import org.springframework.stereotype.Component

/**
 * Starts the archiving of releases: the archiving work fills this in.
 */
@Component
class ArchivingInitializer {

  def initialize(): Unit = ()
}
