package com.torrotro.xlrelease.scheduler

import java.util.concurrent.{ExecutorService, ScheduledExecutorService}

import org.springframework.context.annotation.{Bean, Configuration}

/**
 * The thread pools beside the task runs: "auxiliary" for the plugins' abort hooks, and
 * "log-flush-executor", which writes out the logs of plugin tasks as they run.
 */
@Configuration
class WorkExecutorsConfiguration {

  @Bean(name = Array("auxiliary"), destroyMethod = "shutdownNow")
  def auxiliaryExecutor: ExecutorService = ExecutorsRegistry.executor("auxiliary", 2)

  @Bean(name = Array("log-flush-executor"), destroyMethod = "shutdownNow")
  def logFlushExecutor: ScheduledExecutorService = ExecutorsRegistry.scheduledExecutor("log-flush", 1)
}
