// Stand-in for the platform's managed resource, which cannot be had: a resource that is entered
// (giving the value to use) and exited (told whether an exception happened meanwhile).
package com.torrotro.xlplatform.utils

import grizzled.slf4j.Logging

import scala.util.control.NonFatal

trait ManagedResource[T] extends Logging {

  def onEnter(): T

  def onExit(exceptionHappened: Boolean): Unit

  /** Runs f; a failure is logged, not thrown. */
  protected def attempt(f: => Unit): Unit = try f catch {
    case NonFatal(e) => logger.warn("Could not release a managed resource", e)
  }
}
