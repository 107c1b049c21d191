/*
 * Boots the server once for all tests and checks how releases run: automatic and scheduled starts,
 * manual and script tasks, failures, scheduler polling, overdue and due-soon notices, and a
 * restart. The companion object holds the booted context, a test executor that records each script
 * run, and helpers that build templates and releases and poll until a condition holds. State such
 * as the runs list is shared by all tests, so each test looks only at its own releases or titles.
 */
package com.torrotro.xlrelease.actors

import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

import com.torrotro.xlrelease.booter.XlrBooter
import com.torrotro.xlrelease.domain._
import com.torrotro.xlrelease.domain.events.{ReleaseOverdueEvent, TaskDueSoonEvent, TaskOverdueEvent, XLReleaseEvent}
import com.torrotro.xlrelease.domain.status.{ReleaseStatus, TaskStatus}
import com.torrotro.xlrelease.domain.tasks.{TaskExecutor, TaskExecutors}
import com.torrotro.xlrelease.events.{Subscribe, XLReleaseEventBus}
import com.torrotro.xlrelease.repository.{CiCloneHelper, CiHelper, Ids, ReleaseCreateCommand, Releases, Tasks, XlrRepository}
import com.torrotro.xlrelease.script.TaskSoftReference
import com.torrotro.xlrelease.service.ReleaseEditor
import com.torrotro.xlrelease.user.User
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.{AfterAll, BeforeAll, BeforeEach, Test}
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.security.authentication.TestingAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._
import scala.util.Try

/** The scheduler's intervals are half a second in the tests (pom.xml). */
class ReleaseExecutionTest {

  import ReleaseExecutionTest._

  /**
   * Every test runs with an admin authentication in the security context of its thread.
   */
  @BeforeEach
  def signIn(): Unit = SecurityContextHolder.getContext.setAuthentication(new TestingAuthenticationToken("admin", null, "ROLE_ADMIN"))

  @Test
  def aReleaseThatStartsByItselfStartsWhenItIsCreatedOrWhenItsStartComes(): Unit = {
    val template = templateWith(new Task)
    // Three releases from one template: Now starts at once, Later 1.5 s from now, and Not auto
    // never starts by itself.
    val now = create(template, "Now", in(0), autoStart = true)
    val later = create(template, "Later", in(1500), autoStart = true)
    val notAuto = create(template, "Not auto", in(0), autoStart = false)

    eventually(status(now) == ReleaseStatus.IN_PROGRESS)
    // Later must still be planned when Now has started, since its start is 1.5 s away; then it
    // must start within the 10 s of eventually.
    assertEquals(ReleaseStatus.PLANNED, status(later))
    eventually(status(later) == ReleaseStatus.IN_PROGRESS)
    assertEquals(ReleaseStatus.PLANNED, status(notAuto))
    // A plain Task has no executor run; it stays in progress until someone completes it.
    assertEquals(TaskStatus.IN_PROGRESS, releases.findById(later).getAllTasks.get(0).getStatus, "a manual task waits in progress")
  }

  @Test
  def aManualTaskWaitsForAPersonAndAnAutomatedOneRunsByItsExecutor(): Unit = {
    // templateWith titles it Script, which the test executor finishes as soon as it runs.
    val script = new CustomScriptTask
    script.setPythonScript(new PythonScript)
    val id = create(templateWith(new Task, script), "Run", in(0), autoStart = false)

    assertEquals(ReleaseStatus.IN_PROGRESS, service.startRelease(id, User.SYSTEM).getStatus)
    val manual = releases.findById(id).getAllTasks.get(0)
    assertEquals(TaskStatus.IN_PROGRESS, manual.getStatus)
    // Completing the manual task lets the script task start; the executor records Script and
    // finishes it, which completes the release.
    service.markTaskAsDoneWithScriptResults(TaskStatus.COMPLETED, manual.getId, "Done", None, None, User.SYSTEM, null)

    eventually(status(id) == ReleaseStatus.COMPLETED)
    assertTrue(runs.contains("Script"))
    assertEquals(Seq(TaskStatus.COMPLETED, TaskStatus.COMPLETED), releases.findById(id).getAllTasks.asScala.map(_.getStatus).toSeq)
  }

  @Test
  def anAutomatedTaskWithoutExecutorFailsAndTheReleaseWithIt(): Unit = {
    // start() registers only the CustomScriptTask executor, so starting this release fails its
    // task at once.
    val id = create(templateWith(new CreateReleaseTask), "Fails", in(0), autoStart = false)
    assertEquals(ReleaseStatus.FAILED, service.startRelease(id, User.SYSTEM).getStatus)
    val task = releases.findById(id).getAllTasks.get(0)
    assertEquals(TaskStatus.FAILED, task.getStatus)
    assertEquals("No executor runs tasks of type domain.CreateReleaseTask.", task.getComments.get(0).getText)
  }

  @Test
  def aRunFailsItsTaskUnlessItIsOver(): Unit = {
    val script = new CustomScriptTask
    script.setPythonScript(new PythonScript)
    // Titled Held, so the test executor records the run but does not finish it, leaving the task
    // in progress.
    script.setTitle("Held")
    val id = create(templateWith(script), "Held", in(0), autoStart = false)
    val task = service.startRelease(id, User.SYSTEM).getAllTasks.get(0)
    assertTrue(runs.contains("Held"))

    // The first failure names another execution id and has no effect; only the one with the task's
    // current id fails it, hence a single Broken comment.
    service.failTaskWithRetry(task.getId, "Broken", User.SYSTEM, None, "an earlier run")
    service.failTaskWithRetry(task.getId, "Broken", User.SYSTEM, None, task.getExecutionId)
    eventually(status(id) == ReleaseStatus.FAILED)
    val failed = releases.findById(id).getAllTasks.get(0)
    assertEquals(TaskStatus.FAILED, failed.getStatus)
    assertEquals(Seq("Broken"), failed.getComments.asScala.map(_.getText).toSeq)
  }

  @Test
  def aSchedulerWhosePollingStoppedResumesOnRequest(): Unit = {
    // Its start is 2.5 s ahead, so its scheduler actor exists while the release is still planned.
    val id = create(templateWith(new Task), "Resumed", in(2500), autoStart = true)
    // Finds the release's scheduler actor by the URL-encoded release id under any child of the
    // user guardian.
    val scheduler = context.getBean(classOf[ActorSystemHolder]).actorSystem
      .actorSelection(s"/user/*/${URLEncoder.encode(id, UTF_8)}/${SchedulerActor.name}")
    // Retries until the actor resolves, since it may not exist yet.
    eventually(Try(Await.result(scheduler.resolveOne(1.second), 2.seconds)).isSuccess)
    scheduler ! SchedulerActor.StopSchedulerPolling
    // Sleeps past the 2.5 s start: with polling stopped the release stays planned.
    Thread.sleep(3500)
    assertEquals(ReleaseStatus.PLANNED, status(id))
    // A single poll on request sees the start has passed and starts the release.
    scheduler ! SchedulerActor.ScheduledReleasePolling
    eventually(status(id) == ReleaseStatus.IN_PROGRESS)
  }

  @Test
  def onlyAPlannedReleaseIsStarted(): Unit = {
    val template = templateWith(new Task)
    val id = create(template, "Twice", in(0), autoStart = false)
    service.startRelease(id, User.SYSTEM)
    // A second start of an in-progress release throws, and so does a start of the template itself.
    assertEquals("Can't start release 'Twice' because it is IN_PROGRESS.",
      assertThrows(classOf[IllegalArgumentException], () => service.startRelease(id, User.SYSTEM)).getMessage)
    assertThrows(classOf[IllegalArgumentException], () => service.startRelease(template.getId, User.SYSTEM))
  }

  @Test
  def anOverdueReleaseAndTaskAndATaskDueSoonAreNotifiedOnce(): Unit = {
    // Events may arrive on other threads, so the list is a copy-on-write one.
    val notices = new CopyOnWriteArrayList[XLReleaseEvent]()
    val listener = new Object {
      @Subscribe def onEvent(event: XLReleaseEvent): Unit = notices.add(event)
    }
    context.getBean(classOf[XLReleaseEventBus]).register(listener)
    try {
      val late = new Task
      late.setDueDate(in(-60000))
      // Scheduled two minutes ago and due a second ago, with its task due a minute ago; this
      // release is never started.
      val overdue = create(templateWith(late), "Overdue", in(-120000), autoStart = false, due = in(-1000))
      val soon = new Task
      soon.setDueDate(in(30 * 60000))
      // Its task is due in 30 minutes, and the release is started so that task is in progress.
      val dueSoon = create(templateWith(soon), "Due soon", in(0), autoStart = false)
      service.startRelease(dueSoon, User.SYSTEM)

      // Maps each notice to its kind and release id, then keeps only those ending with the ids of
      // this test's two releases.
      def ours = notices.asScala.toSeq.map {
        case ReleaseOverdueEvent(release) => s"ReleaseOverdueEvent ${release.getId}"
        case TaskOverdueEvent(task) => s"TaskOverdueEvent ${Ids.releaseIdFrom(task.getId)}"
        case TaskDueSoonEvent(task) => s"TaskDueSoonEvent ${Ids.releaseIdFrom(task.getId)}"
        case _ => ""
      }.filter(notice => notice.endsWith(overdue) || notice.endsWith(dueSoon))
      eventually(ours.size == 3)
      // After the three notices arrive, waits three scheduler intervals of half a second, so a
      // repeated notice would appear as a fourth; sorting removes any order.
      Thread.sleep(1500)
      assertEquals(Seq(s"ReleaseOverdueEvent $overdue", s"TaskDueSoonEvent $dueSoon", s"TaskOverdueEvent $overdue"), ours.sorted)
    } finally context.getBean(classOf[XLReleaseEventBus]).deregister(listener)
  }

  @Test
  def theStartStartsTheActorsOfPlannedReleasesAndTheStopEndsTheActorSystem(): Unit = {
    // Stored without the creation event, so no actor watches the release until the next start.
    val release = CiCloneHelper.cloneCi(releases.findById(create(templateWith(new Task), "Across a restart", in(-1000), autoStart = false)))
    // Gives the clone the original's id with 0 appended, so it is stored beside the original as a
    // separate release.
    CiHelper.rewriteWithNewId(release, release.getId + "0")
    release.setAutoStart(true)
    context.getBean(classOf[XlrRepository]).handle(ReleaseCreateCommand(release, null))
    // Its start is past and it starts by itself, yet a second later it is still planned, as
    // nothing watches it.
    Thread.sleep(1000)
    assertEquals(ReleaseStatus.PLANNED, status(release.getId))

    val system = context.getBean(classOf[ActorSystemHolder]).actorSystem
    // stop ends the actor system; start boots again, reassigning context and the executor, and the
    // planned release must now start.
    stop()
    assertTrue(system.whenTerminated.isCompleted)
    start()
    eventually(status(release.getId) == ReleaseStatus.IN_PROGRESS)
  }
}

object ReleaseExecutionTest {

  /**
   * Set by start; the restart test replaces it, and later calls through service and releases read
   * the new one.
   */
  private var context: ConfigurableApplicationContext = _
  private def service = context.getBean(classOf[ReleaseActorService])
  private def releases = context.getBean(classOf[Releases])

  /** The runs of script tasks; one titled Script ends as it starts, others go on. */
  private val runs = new CopyOnWriteArrayList[String]()

  @BeforeAll
  def start(): Unit = {
    context = XlrBooter.start()
    // Replaces the executors with one for CustomScriptTask only, so other automated kinds have no
    // executor.
    context.getBean(classOf[TaskExecutors]).setTaskExecutors(java.util.List.of(new TaskExecutor[CustomScriptTask] {
      override def getTaskClass: Class[CustomScriptTask] = classOf[CustomScriptTask]
      override def execute(ref: TaskSoftReference[CustomScriptTask]): Unit = {
        val task = ref.get()
        runs.add(task.getTitle)
        // Script finishes its execution at once; any other title stays running until the test
        // fails or completes it.
        if (task.getTitle == "Script") service.finishPluginTask(task.getId, task.getExecutionId, null)
      }
    }))
  }

  @AfterAll
  def stop(): Unit = XlrBooter.stop()

  /**
   * A date millis from now; a negative value lies in the past.
   */
  private def in(millis: Long) = new Date(System.currentTimeMillis + millis)

  private def status(releaseId: String) = releases.getStatus(releaseId)

  /**
   * Polls every 100 ms for up to 10 s and fails with not in time when the condition never holds.
   */
  private def eventually(condition: => Boolean): Unit = {
    val end = System.currentTimeMillis + 10000
    while (!condition) {
      assertTrue(System.currentTimeMillis < end, "not in time")
      Thread.sleep(100)
    }
  }

  /** A template whose first phase holds the tasks, titled by their kind. */
  private def templateWith(tasks: Task*): Release = {
    val editor = context.getBean(classOf[ReleaseEditor])
    val template = new Release
    template.setTitle("Template")
    val created = editor.createTemplate(template)
    tasks.foreach { task =>
      // Untitled tasks get Script or Task, the titles the executor and the assertions rely on.
      if (task.getTitle == null) task.setTitle(if (task.isInstanceOf[CustomScriptTask]) "Script" else "Task")
      context.getBean(classOf[Tasks]).create(created.getPhases.get(0).getId, task)
    }
    created
  }

  /**
   * Creates a release from the template and returns its id; a null due leaves it without a due
   * date.
   */
  private def create(template: Release, title: String, start: Date, autoStart: Boolean, due: Date = null): String = {
    val release = new Release
    release.setTitle(title)
    release.setScheduledStartDate(start)
    release.setDueDate(due)
    release.setAutoStart(autoStart)
    context.getBean(classOf[ReleaseEditor]).createFromTemplate(template.getId, release).getId
  }
}
