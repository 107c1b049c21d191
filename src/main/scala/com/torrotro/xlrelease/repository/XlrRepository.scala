/*
 * Sends each repository command to the first handler from CommandHandlers that accepts it and
 * returns that handler's result as the command's type R. A bulk command sends each of its commands
 * back through handle in turn.
 */
package com.torrotro.xlrelease.repository

import grizzled.slf4j.Logging

trait XlrRepository
        extends CommandHandlers
        with Logging {

  import XlrRepository.CommandHandler

  def handle[R](command: XlrRepositoryCommand[R]): R = {
    // Handlers are tried in this order, so an earlier handler wins when several accept the same
    // command. A command that no handler accepts throws a MatchError.
    val pfs = releaseCommandHandler.handle orElse
      attachmentsCommandHandler.handle orElse
      phaseCommandHandler.handle orElse
      taskCommandHandler.handle orElse
      gateConditionCommandHandler.handle orElse
      commentCommandHandler.handle orElse
      linkCommandHandler.handle orElse
      releaseTriggerCommandHandler.handle orElse
      dependencyCommandHandler.handle orElse
      dependencyCommandHandler.handleUnit orElse
      variableCommandHandler.handle orElse
      releaseExtensionCommandHandler.handle orElse
      handleBulk

    // This unchecked cast relies on each handler returning the result type that its command
    // declares.
    pfs(command).asInstanceOf[R]
  }

  // Runs every command of a bulk command in turn
  def handleBulk: CommandHandler[Unit] = { case XlrRepositoryBulkCommand(commands) => commands.foreach(handle) }

}

object XlrRepository {
  type CommandHandler[A] = PartialFunction[XlrRepositoryCommand[_], A]
}
