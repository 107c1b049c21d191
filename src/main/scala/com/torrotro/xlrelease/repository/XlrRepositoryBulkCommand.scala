package com.torrotro.xlrelease.repository

/**
 * Nested commands run in order through handle; their results are dropped, and the first failure
 * skips the rest.
 */
case class XlrRepositoryBulkCommand(commands: Seq[XlrRepositoryCommand[_]]) extends XlrRepositoryCommand[Unit]
