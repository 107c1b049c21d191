/*
 * Gives the release actors their services through accessors that call springBean on every use, so
 * the holder keeps none of them itself. Spring passes in the context through
 * setApplicationContext, and getApplicationContext returns it.
 */
package com.torrotro.xlrelease.actors

import com.torrotro.xlrelease.actors.triggers.TriggerActorService
import com.torrotro.xlrelease.actors.utils.ScalaSpringSupport
import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.domain.tasks.TaskExecutors
import com.torrotro.xlrelease.events.XLReleaseEventBus
import com.torrotro.xlrelease.service.{CiIdService, ReleaseService, TaskService}
import org.springframework.context.{ApplicationContext, ApplicationContextAware}
import org.springframework.stereotype.Component

/**
 * The services of the release actors, which are no Spring beans: looked up in the context as they
 * are used.
 */
@Component
class ActorServiceHolder extends ApplicationContextAware with ScalaSpringSupport {

  /**
   * Null until Spring calls setApplicationContext, so getApplicationContext returns null before
   * that.
   */
  private var applicationContext: ApplicationContext = _

  override def setApplicationContext(applicationContext: ApplicationContext): Unit = this.applicationContext = applicationContext

  override def getApplicationContext: ApplicationContext = applicationContext

  /**
   * These are defs, not vals, so no bean is looked up while the holder is built; each call goes
   * through springBean again.
   */
  def xlrConfig: XlrConfig = springBean[XlrConfig]

  def releaseService: ReleaseService = springBean[ReleaseService]

  def taskService: TaskService = springBean[TaskService]

  def taskExecutors: TaskExecutors = springBean[TaskExecutors]

  def ciIdService: CiIdService = springBean[CiIdService]

  def triggerActorService: TriggerActorService = springBean[TriggerActorService]
  def eventBus: XLReleaseEventBus = springBean[XLReleaseEventBus]
}
