package com.torrotro.xlrelease.actors

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import com.torrotro.xlrelease.actors.ReleaseActors.{ForRelease, StartReleaseActor}
import com.torrotro.xlrelease.actors.ReleaseExecutionActorMessages.ReleaseMessages._
import com.torrotro.xlrelease.domain.{Changes, PluginTask, Release, Task}
import com.torrotro.xlrelease.domain.events.ReleaseCreatedEvent
import com.torrotro.xlrelease.domain.status.TaskStatus
import com.torrotro.xlrelease.domain.tasks.plugin.{PluginTaskResults, PluginTaskResultsService}
import com.torrotro.xlrelease.events.{EventListener, Subscribe}
import com.torrotro.xlrelease.repository.Ids
import com.torrotro.xlrelease.script.DefaultScriptService.ScriptTaskResults
import com.torrotro.xlrelease.spring.akka.SpringExtension
import com.torrotro.xlrelease.user.User
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import scala.concurrent.Await
import scala.concurrent.duration._

/**
 * What the rest of the server asks of the release actors: to start a release, and to end a task's
 * run. Each goes to the actor of the task's release, which does one thing after the other. An
 * execution id, when given (not null), must be the task's, else the call is left: it comes from a
 * run that is over.
 */
@Service
@EventListener
class ReleaseActorService @Autowired()(actorSystemHolder: ActorSystemHolder, springExtension: SpringExtension,
                                       pluginTaskResultsService: PluginTaskResultsService) {

  private implicit val timeout: Timeout = Timeout(30.seconds)

  private lazy val releaseActors: ActorRef = {
    // Fails before the start has made this context's actor system.
    actorSystemHolder.actorSystem
    springExtension.actorOf(classOf[ReleaseActors])
  }

  private def send(releaseId: String, message: Any): Unit = releaseActors ! ForRelease(releaseId, message)

  private def sendForTask(taskId: String, message: Any): Unit = send(Ids.releaseIdFrom(taskId), message)

  /** Starts the planned release and answers with it; the start's checks fail as exceptions. */
  def startRelease(releaseId: String, user: User): Release =
    Await.result(releaseActors ? ForRelease(releaseId, StartRelease(user)), timeout.duration).asInstanceOf[Release]

  def startReleaseAsync(releaseId: String, user: User): Unit = send(releaseId, StartReleaseAsync(user))

  /** Aborts the planned or running release and answers with it; the running tasks are told of it. */
  def abortRelease(releaseId: String, user: User): Release =
    Await.result(releaseActors ? ForRelease(releaseId, AbortRelease(user)), timeout.duration).asInstanceOf[Release]

  /** Makes sure that the release has its actor, whose scheduler watches it. */
  def startReleaseActor(releaseId: String): Unit = releaseActors ! StartReleaseActor(releaseId)

  @Subscribe
  def onReleaseCreated(event: ReleaseCreatedEvent): Unit = if (event.release.isPlanned) startReleaseActor(event.release.getId)

  def finishPluginTask(taskId: String, executionId: String, results: PluginTaskResults): Unit =
    sendForTask(taskId, MarkTaskAsDone(taskId, Option(executionId), TaskStatus.COMPLETED, null, User.SYSTEM, pluginResults(results)))

  def failPluginTask(taskId: String, executionId: String, message: String, results: PluginTaskResults): Unit =
    sendForTask(taskId, FailTask(taskId, Option(executionId), message, User.SYSTEM, pluginResults(results)))

  def savePluginTaskResults(taskId: String, results: PluginTaskResults, executionId: String): Unit =
    sendForTask(taskId, SaveTaskResults(taskId, Option(executionId), pluginResults(results)))

  def failTaskWithRetry(taskId: String, message: String, user: User, results: Option[ScriptTaskResults], executionId: String): Unit =
    sendForTask(taskId, FailTask(taskId, Option(executionId), message, user, saver(results)))

  /**
   * Marks the task as done (completed or skipped, or done in advance) with the comment, which may be
   * null; this is also how a person finishes a manual task. No caller gives the fourth argument.
   */
  def markTaskAsDoneWithScriptResults(status: TaskStatus, taskId: String, comment: String, unused: Option[Nothing], results: Option[ScriptTaskResults],
                                      user: User, executionId: String): Unit =
    sendForTask(taskId, MarkTaskAsDone(taskId, Option(executionId), status, comment, user, saver(results)))

  private def saver(results: Option[ScriptTaskResults]) = (task: Task) => {
    results.foreach(_.saveOn(task))
    new Changes
  }

  /** The run's outputs, status line and suspension go onto the plugin task, and its outputs into the variables they map to. */
  private def pluginResults(results: PluginTaskResults) = (task: Task) => task match {
    case pluginTask: PluginTask if results != null => pluginTaskResultsService.resolveResults(pluginTask, results, true)
    case _ => new Changes
  }
}
