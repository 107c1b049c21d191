/*
 * Runs each release in its own actor, made on demand by ReleaseActors, so all work on one release
 * happens one message at a time. Each message loads the release fresh, and each change clones it
 * as the original. ReleaseFlow then changes it in memory, and updateReleaseProperties stores it
 * with that original. carryOn is the common tail of a change: it advances the flow, gives started
 * tasks execution ids, fails tasks that can never end, stores the release and then hands tasks to
 * their executors. load and carryOn stop the actor once the release is no longer planned or
 * active.
 */
package com.torrotro.xlrelease.actors

import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8
import java.util.{Date, UUID}

import akka.actor.{Actor, ActorLogging, ActorRef, Props, Status}
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.xlrelease.actors.ReleaseExecutionActorMessages.ExecutionServiceMessages._
import com.torrotro.xlrelease.actors.ReleaseExecutionActorMessages.ReleaseMessages._
import com.torrotro.xlrelease.domain.events.TaskAbortedEvent
import com.torrotro.xlrelease.domain.{Changes, Comment, Release, Task, TaskGroup}
import com.torrotro.xlrelease.repository.CiCloneHelper
import com.torrotro.xlrelease.repository.query.ResolveOptionsBuilder
import com.torrotro.xlrelease.script.TaskSoftReference
import com.torrotro.xlrelease.user.User
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Success, Try}

/**
 * The actor of one release, which runs it (ReleaseFlow) and stores it, one message after the
 * other: the start, the ends of its tasks' runs, and the ticks of its scheduler, its child. It
 * stops once the release is done, or when it is gone or no release but a template.
 */
class ReleaseExecutionActor(releaseId: String, val actorServiceHolder: ActorServiceHolder) extends Actor with ActorLogging with ReleaseActorJobs {

  /**
   * Without decorators, findById gives the release as stored, and that is the form that is cloned
   * and written back.
   */
  private val storedAsItIs = new ResolveOptionsBuilder().withoutDecorators.build

  override def preStart(): Unit =
    // The scheduler is a child, so it stops with this actor; it is given this actor's ref and the
    // release id.
    context.actorOf(SchedulerActor.props(self, actorServiceHolder.xlrConfig, actorServiceHolder.releaseService, releaseId), SchedulerActor.name)

  override def receive: Receive = {
    // Both come by ask from ReleaseActorService. answer replies with the release or a
    // Status.Failure, which makes the asker's Await.result throw.
    case StartRelease(user) => answer(start(user))
    case AbortRelease(user) => answer(abort(user))
    // No one waits on this start, so a failure such as the release not being planned is only
    // logged at info.
    case StartReleaseAsync(user) =>
      Try(start(user)).failed.foreach(e => log.info(s"Release $releaseId not started for $user: ${e.getMessage}"))
    case _: NotifyOverduePlanItems => handle(notifyOverduePlanItems(load()))
    case _: NotifyDueSoonTasks => handle(notifyDueSoonTasks(load()))
    // Each task handed over by forStartableTasks is started, and carryOn runs once with all of
    // them; if none started, nothing is stored.
    case _: StartAllPendingTasks => handle {
      val release = load()
      val original = CiCloneHelper.cloneCi(release)
      val started = ListBuffer[Task]()
      forStartableTasks(release) { task =>
        ReleaseFlow.startTask(task, new Date)
        started += task
      }
      if (started.nonEmpty) carryOn(original, release, started.toSeq)
    }
    // The results are saved while the task is still active, before markAsDone. Their events are
    // published only after carryOn has stored the release. If markAsDone's checks throw, handle
    // logs it and the release is not stored.
    case MarkTaskAsDone(taskId, executionId, status, comment, _, saveResults) => withTask(taskId, executionId) { (original, release, task) =>
      val changes = saveResults(task)
      ReleaseFlow.markAsDone(task, status, new Date)
      addComment(task, comment)
      carryOn(original, release)
      publish(changes)
    }
    // ReleaseFlow.fail requires an active task. The message becomes a comment, and carryOn then
    // lets the phase and the release turn FAILING or FAILED.
    case FailTask(taskId, executionId, message, _, saveResults) => withTask(taskId, executionId) { (original, release, task) =>
      val changes = saveResults(task)
      ReleaseFlow.fail(task)
      addComment(task, message)
      carryOn(original, release)
      publish(changes)
    }
    // The task keeps running, so there is no carryOn: the release is stored and nothing else
    // starts.
    case SaveTaskResults(taskId, executionId, saveResults) => withTask(taskId, executionId) { (original, release, task) =>
      val changes = saveResults(task)
      actorServiceHolder.releaseService.updateReleaseProperties(original, release)
      publish(changes)
    }
  }

  /**
   * The stop only takes effect after the current message. If the lookup failed, release.get
   * rethrows its exception; otherwise this last message still gets the release.
   */
  private def load(): Release = {
    val release = Try(actorServiceHolder.releaseService.findById(releaseId, storedAsItIs))
    // A release that is gone, done or a template needs no actor.
    if (release.fold(_ => true, !_.isPlannedOrActive)) context.stop(self)
    release.get
  }

  /**
   * Because work is by-name, its exceptions are caught here, so the asker gets a reply even on
   * failure instead of a timeout.
   */
  private def answer(work: => Release): Unit = sender() ! (Try(work) match {
    case Success(release) => release
    case Failure(e) => Status.Failure(e)
  })

  /**
   * Exceptions from messages no one answers end here as warnings, so they never reach the
   * supervisor and the actor is not restarted.
   */
  private def handle(work: => Unit): Unit = Try(work).failed.foreach(e => log.warning(s"Release $releaseId: ${e.getMessage}"))

  private def start(user: User): Release = {
    val release = load()
    val original = CiCloneHelper.cloneCi(release)
    // ReleaseFlow.start throws unless the release is planned; carryOn then opens the first phase
    // and starts what can start.
    ReleaseFlow.start(release, new Date)
    log.info(s"Release $releaseId started by $user")
    carryOn(original, release)
    release
  }

  /** Aborts the release with its tasks; the running ones are told of it (TaskAbortedEvent). */
  private def abort(user: User): Release = {
    val release = load()
    val original = CiCloneHelper.cloneCi(release)
    // The running tasks are collected before their statuses change to aborted. Their
    // TaskAbortedEvents go out only after the release is stored.
    val running = ReleaseFlow.abort(release, new Date)
    actorServiceHolder.releaseService.updateReleaseProperties(original, release)
    log.info(s"Release $releaseId aborted by $user")
    running.foreach(task => actorServiceHolder.eventBus.publish(TaskAbortedEvent(task)))
    context.stop(self)
    release
  }

  private def publish(changes: Changes): Unit = changes.getEvents.forEach(actorServiceHolder.eventBus.publish(_))

  /** Works on the task if it still runs with the execution id, when one is given. */
  private def withTask(taskId: String, executionId: Option[String])(work: (Release, Release, Task) => Unit): Unit = handle {
    val release = load()
    Option(release.getTask(taskId)) match {
      // For example, a FailTask carrying execution id "a" is dropped if the task now runs as "b".
      // A None execution id always matches.
      case Some(task) if executionId.forall(_ == task.getExecutionId) => work(CiCloneHelper.cloneCi(release), release, task)
      case Some(_) => log.info(s"Task $taskId no longer runs as $executionId: its results are left")
      case None => log.warning(s"Task $taskId is not in release $releaseId")
    }
  }

  /**
   * Carries the release on and stores it, then runs the tasks that started by their executors. A
   * task that no executor runs and that no person carries out fails.
   */
  private def carryOn(original: Release, release: Release, alreadyStarted: Seq[Task] = Nil): Unit = {
    val now = new Date
    // Groups are left out here: they are neither executed nor failed for lack of an executor.
    val started = (alreadyStarted ++ ReleaseFlow.proceed(release, now)).filterNot(_.isInstanceOf[TaskGroup])
    val executors = actorServiceHolder.taskExecutors
    val runs = started.flatMap(task => Option(executors.find(task).orElse(null)).map(task -> _))
    // The ids are set before storing, so results sent back by a run can be matched in withTask.
    runs.foreach { case (task, _) => task.setExecutionId(UUID.randomUUID.toString) }
    // A task with no executor that waits for no person could never end, so it fails. proceed then
    // runs again so the phase and release take on the failed state before the store.
    val unrun = started.filter(task => !executors.find(task).isPresent && !ReleaseFlow.waitsForAPerson(task))
    unrun.foreach { task =>
      ReleaseFlow.fail(task)
      addComment(task, s"No executor runs tasks of type ${task.getType}.")
    }
    if (unrun.nonEmpty) ReleaseFlow.proceed(release, now)
    // The release is stored before any executor runs, so a run that loads the task through
    // TaskSoftReference sees it in progress with its execution id.
    actorServiceHolder.releaseService.updateReleaseProperties(original, release)
    runs.foreach { case (task, executor) =>
      // A failed hand-over comes back to this actor as a later FailTask with the same execution
      // id, so it is handled in order like any other result.
      Try(executor.execute(new TaskSoftReference[Task](task, actorServiceHolder.taskService.findById))).failed.foreach { e =>
        self ! FailTask(task.getId, Some(task.getExecutionId), s"The task could not be run: ${e.getMessage}", null, _ => new Changes)
      }
    }
    // Once the release is over, the trigger service is told and the actor stops.
    if (release.isDefunct) {
      actorServiceHolder.triggerActorService.releaseEnded(release)
      context.stop(self)
    }
  }

  /**
   * Null or empty text adds no comment; the comment's id is made unique under the task's id.
   */
  private def addComment(task: Task, text: String): Unit = if (text != null && text.nonEmpty) {
    val comment = new Comment
    comment.setId(actorServiceHolder.ciIdService.getUniqueId(Type.valueOf(classOf[Comment]), task.getId))
    comment.setText(text)
    task.getComments.add(comment)
  }
}

object ReleaseExecutionActor {
  /**
   * Props with a creator, so a restarted actor is built anew with the same release id.
   */
  def props(releaseId: String, actorServiceHolder: ActorServiceHolder): Props = Props(new ReleaseExecutionActor(releaseId, actorServiceHolder))
}

/**
 * The parent of the release actors, which starts the actor of a release on the first message for
 * it. A Spring bean, made through the Spring extension.
 */
@Component
@Scope("prototype")
class ReleaseActors @Autowired()(actorServiceHolder: ActorServiceHolder) extends Actor {

  import ReleaseActors._

  /**
   * StartReleaseActor only makes sure the child exists. forward keeps the sender, so the release
   * actor answers the original asker directly.
   */
  override def receive: Receive = {
    case StartReleaseActor(releaseId) => actorFor(releaseId)
    case ForRelease(releaseId, message) => actorFor(releaseId) forward message
  }

  private def actorFor(releaseId: String): ActorRef = {
    // The id is encoded into an actor name; the same id always gives the same name, so each
    // release gets one child.
    val name = URLEncoder.encode(releaseId, UTF_8)
    context.child(name).getOrElse(context.actorOf(ReleaseExecutionActor.props(releaseId, actorServiceHolder), name))
  }
}

object ReleaseActors {
  case class StartReleaseActor(releaseId: String)

  case class ForRelease(releaseId: String, message: Any)
}
