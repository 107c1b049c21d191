package com.torrotro.xlrelease.repository

/**
 * Looks the gate condition up by its id string alone; commands with the same id are equal.
 */
case class GateConditionGetCommand(gateConditionId: String) extends GateConditionRepositoryCommand
