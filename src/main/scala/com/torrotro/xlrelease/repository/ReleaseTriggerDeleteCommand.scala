package com.torrotro.xlrelease.repository

/**
 * Deletion needs only the trigger's id, with no trigger object or variables.
 */
case class ReleaseTriggerDeleteCommand(triggerId: String) extends ReleaseTriggerRepositoryCommand
