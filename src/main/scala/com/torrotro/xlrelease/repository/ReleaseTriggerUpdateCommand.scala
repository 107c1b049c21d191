package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.xlrelease.domain.ReleaseTrigger
import com.torrotro.xlrelease.domain.variables.Variable

/**
 * Same fields as the create command; the variable list is a Java list, so Scala collections need
 * converting first.
 */
case class ReleaseTriggerUpdateCommand(releaseTrigger: ReleaseTrigger, triggerVariables: util.List[Variable]) extends ReleaseTriggerRepositoryCommand
