package com.torrotro.xlrelease.scheduler

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{ExecutorService, Executors, ScheduledExecutorService, ThreadFactory}

/**
 * Makes the thread pools of the background work, whose daemon threads are named after the pool.
 */
object ExecutorsRegistry {

  def executor(name: String, threads: Int): ExecutorService = Executors.newFixedThreadPool(threads, named(name))

  def scheduledExecutor(name: String, threads: Int): ScheduledExecutorService = Executors.newScheduledThreadPool(threads, named(name))

  private def named(name: String): ThreadFactory = {
    val count = new AtomicInteger
    (runnable: Runnable) => {
      val thread = new Thread(runnable, s"$name-${count.incrementAndGet()}")
      thread.setDaemon(true)
      thread
    }
  }
}
