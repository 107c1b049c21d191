/*
 * Adapts any AutoCloseable to a ManagedResource: entering hands back the wrapped object, and
 * exiting closes it through attempt.
 */
package com.torrotro.xlrelease.support.report.repository

import com.torrotro.xlplatform.utils.ManagedResource

class ManagedAutoClosable[T <: AutoCloseable](out: T) extends ManagedResource[T] {
  override def onEnter() = out
  override def onExit(exceptionHappened: Boolean) = attempt(out.close())
}
