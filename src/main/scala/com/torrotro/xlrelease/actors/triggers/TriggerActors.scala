package com.torrotro.xlrelease.actors.triggers

import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8

import akka.actor.{Actor, ActorLogging, ActorRef}
import akka.pattern.gracefulStop
import com.torrotro.xlrelease.actors.{ActorSystemHolder, ReleaseActorService}
import com.torrotro.xlrelease.actors.ReleaseExecutionActorMessages.ReleaseTriggerMessages.ExecuteTrigger
import com.torrotro.xlrelease.actors.triggers.TriggerActor._
import com.torrotro.xlrelease.actors.triggers.TriggerExecutionSupport._
import com.torrotro.xlrelease.domain.{Release, ReleaseTrigger}
import com.torrotro.xlrelease.domain.status.ReleaseStatus
import com.torrotro.xlrelease.repository.{CiCloneHelper, Ids, ReleaseGetCommand, Releases, XlrRepository}
import com.torrotro.xlrelease.service.ReleaseService
import com.torrotro.xlrelease.spring.akka.SpringExtension
import com.torrotro.xlrelease.triggers.ReleaseTriggerService
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.SmartLifecycle
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.{Component, Service}

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * The parent of the trigger actors, one for each template with enabled triggers, and the receiver
 * of their polls: it runs each poll's script away from the actors (TriggerExecution), then, one
 * result after the other, creates and starts the release that a change of state calls for. A Spring
 * bean, made through the Spring extension.
 */
@Component
@Scope("prototype")
class TriggerActors @Autowired()(triggerExecution: TriggerExecution, triggerService: ReleaseTriggerService,
                                 releaseService: ReleaseService, releaseActorService: ReleaseActorService) extends Actor with ActorLogging {

  import TriggerActors._

  override def receive: Receive = {
    case StartTriggerActor(templateId) => actorFor(templateId)
    case ToTemplate(templateId, message) => existing(templateId).foreach(_ ! message)
    case TriggerChanged(triggerId, enabled, polled) => existing(templateIdOf(triggerId)) match {
      case None => if (enabled) actorFor(templateIdOf(triggerId))
      case Some(actor) =>
        if (enabled && !polled) actor ! ScheduleReleaseTrigger(triggerId)
        else if (!enabled && polled) actor ! ForceStopReleaseTrigger(triggerId)
    }
    case ExecuteTrigger(triggerId, executionId) =>
      triggerExecution.executeReleaseTrigger(triggerId).onComplete(self ! Executed(triggerId, executionId, _))(context.dispatcher)
    case Executed(triggerId, executionId, result) =>
      val templateActor = existing(templateIdOf(triggerId))
      implicit val callbacks: ReleaseTriggerCallbacks = ReleaseTriggerCallbacks(releaseActorService.startReleaseAsync,
        () => templateActor.foreach(_ ! MuteAllReleaseTriggersOfTemplate))
      result.flatMap(triggerExecution.triggerExecuted(triggerId, executionId, _)) match {
        case Failure(StopException) => templateActor.foreach(_ ! StopReleaseTrigger(triggerId, executionId))
        case Failure(e) => log.warning(s"Release trigger $triggerId failed: $e")
        case Success(_) =>
      }
  }

  private def existing(templateId: String): Option[ActorRef] = context.child(URLEncoder.encode(templateId, UTF_8))

  private def actorFor(templateId: String): ActorRef = existing(templateId).getOrElse(
    context.actorOf(TriggerActor.props(templateId, triggerService, releaseService, self), URLEncoder.encode(templateId, UTF_8)))
}

object TriggerActors {
  val name = "triggers"

  case class StartTriggerActor(templateId: String)

  /** A message for the trigger actor of the template, if it has one. */
  case class ToTemplate(templateId: String, message: Any)

  /** A stored trigger changed: whether it is enabled, and whether it is polled (has an execution id). */
  case class TriggerChanged(triggerId: String, enabled: Boolean, polled: Boolean)

  private case class Executed(triggerId: String, executionId: String, result: Try[ReleaseTriggerStateChange])

  private def templateIdOf(triggerId: String): String = Ids.getParentId(triggerId)
}

/**
 * What the rest of the server asks of the trigger actors: to start, to follow a changed trigger,
 * and to know that a release that triggers created has ended. The actors stop with the context,
 * before the plugins (phase 0) whose types the stored triggers have.
 */
@Service
class TriggerActorService @Autowired()(actorSystemHolder: ActorSystemHolder, springExtension: SpringExtension, releases: Releases,
                                       xlrRepository: XlrRepository) extends SmartLifecycle with Logging {

  import TriggerActors._

  @volatile private var started = false

  private lazy val triggerActors: ActorRef = actorSystemHolder.actorSystem.actorOf(springExtension.props(classOf[TriggerActors]), TriggerActors.name)

  /** Starts the trigger actor of each template with enabled triggers; from now on changes are followed. */
  def startTriggerActors(): Unit = {
    val templateIds = releases.findReleaseIdsByStatus(ReleaseStatus.TEMPLATE).asScala.filter { templateId =>
      Try(template(templateId, depth = 1).getReleaseTriggers.asScala.exists(_.isEnabled))
        .fold(e => { logger.warn(s"The triggers of template $templateId are left: $e"); false }, identity)
    }
    logger.info(s"Starting the trigger actors of ${templateIds.size} templates")
    templateIds.foreach(triggerActors ! StartTriggerActor(_))
    started = true
  }

  def triggerChanged(trigger: ReleaseTrigger): Unit =
    if (started) triggerActors ! TriggerChanged(trigger.getId, trigger.isEnabled, trigger.hasExecutionId)

  /**
   * A release that triggers created has ended: one fewer runs from its template, whose triggers,
   * when it does not allow concurrent releases from them, poll again.
   */
  def releaseEnded(release: Release): Unit = if (release.isCreatedFromTrigger && release.getOriginTemplateId != null) {
    val template = this.template(release.getOriginTemplateId)
    val original = CiCloneHelper.cloneCi(template)
    template.decrementRunningTriggeredReleasesCount()
    releases.updateReleaseProperties(original, template)
    if (started && !template.isAllowConcurrentReleasesFromTrigger) template.getReleaseTriggers.asScala.filter(_.isEnabled)
      .foreach(trigger => triggerActors ! ToTemplate(template.getId, ScheduleReleaseTrigger(trigger.getId)))
  }

  override def getPhase: Int = 1

  override def isAutoStartup: Boolean = false

  override def start(): Unit = ()

  override def isRunning: Boolean = started

  override def stop(): Unit = if (started) {
    started = false
    Await.ready(gracefulStop(triggerActors, 30.seconds), 30.seconds)
  }

  private def template(templateId: String, depth: Int = Integer.MAX_VALUE): Release = xlrRepository.handle(ReleaseGetCommand(templateId, depth))
}
