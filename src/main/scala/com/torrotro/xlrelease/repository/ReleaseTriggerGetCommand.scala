package com.torrotro.xlrelease.repository

/**
 * Holds only the trigger id, so two commands with equal ids compare equal as case class values.
 */
case class ReleaseTriggerGetCommand(triggerId: String) extends ReleaseTriggerRepositoryCommand
