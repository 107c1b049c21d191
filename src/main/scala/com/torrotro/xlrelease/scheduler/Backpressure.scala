/*
 * Declares one hook that implementers apply to a given job.
 */
package com.torrotro.xlrelease.scheduler

trait Backpressure {
  def backpressureFn(job: Job): Unit
}
