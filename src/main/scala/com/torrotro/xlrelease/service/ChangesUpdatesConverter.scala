/*
 * Turns the updated items in a Changes set into one bulk repository command. Items are sorted by
 * ID and walked from the head. Each release, phase or task becomes an update command and takes
 * related items out of the rest of the list. The finished list is reversed before it is wrapped.
 */
package com.torrotro.xlrelease.service

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.xlrelease.domain.variables._
import com.torrotro.xlrelease.domain.{Changes, Phase, Release, Task}
import com.torrotro.xlrelease.repository._

import scala.collection.JavaConverters._

object ChangesUpdatesConverter {
  def toCommands(changes: Changes): XlrRepositoryBulkCommand = {
    // sort elements by id so that parents come earlier than children
    val updatedItems = changes.getUpdatedItems.asScala.toList.sortBy(_.getId)
    XlrRepositoryBulkCommand(convert(updatedItems).reverse)
  }

  private[this] def convert(items: List[ConfigurationItem]): List[XlrRepositoryCommand[_]] = items match {
    case Nil ⇒ Nil
    case head :: tail ⇒ convertHead(head, tail)
  }

  private[this] def convertHead(head: ConfigurationItem, tail: List[ConfigurationItem]): List[XlrRepositoryCommand[_]] = head match {
    case release: Release ⇒
      // A release claims every Variable left in the tail, whatever its ID, so those variables get
      // no commands of their own.
      val (variables, nonVariables) = tail.partition(_.isInstanceOf[Variable])
      ReleaseUpdateCommand(null, release, variables.collect { case v: Variable ⇒ v }.asJava) :: convert(nonVariables)
    case phase: Phase ⇒
      PhaseUpdateCommand(null, phase, (Nil: List[Variable]).asJava) :: convert(tail)
    case task: Task ⇒
      // Children are matched by ID prefix, so task "A/B" takes "A/B/C" out of the remaining list.
      val (children, others) = tail.partition { subTask ⇒ subTask.getId.startsWith(task.getId) }
      TaskUpdateCommand(null, task, children.asJava, (Nil: List[String]).asJava, task.getRelease, (Nil: List[Variable]).asJava) :: convert(others)
    case _ ⇒ ???
  }
}
