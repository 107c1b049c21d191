/*
 * Declares a lookup of incoming dependency IDs for the given targets, plus the bean name used to
 * register it.
 */
package com.torrotro.xlrelease.service

trait DependencyCollectingStrategy {
  def findAllIncomingDependencyIds(targetIds: Seq[String], statuses: Seq[String] = Seq.empty, referencingChildren: Boolean = false): Seq[String]
}

object DependencyCollectingStrategy {
  final val BEAN_ID = "dependencyCollectingStrategy"
}
