package com.torrotro.xlrelease.repository

import java.util

import com.torrotro.xlrelease.domain.ReleaseTrigger
import com.torrotro.xlrelease.domain.variables.Variable

/**
 * Command carrying a trigger and its variables; case-class equality compares both fields, the list
 * element by element.
 */
case class ReleaseTriggerCreateCommand(releaseTrigger: ReleaseTrigger, triggerVariables: util.List[Variable]) extends ReleaseTriggerRepositoryCommand
