/*
 * Runs plugin tasks of a synthetic type test.Hello through the real scheduler. One boot is shared,
 * and the type is registered before the boot and removed after it. Hello's execute picks its
 * behaviour from the task's name input. Each test builds releases from one-task templates, starts
 * or aborts them through ReleaseActorService, and polls with eventually until statuses settle.
 * Logs are read as numbered chunks from TASK_EXECUTION_LOGS through the reportingJdbcTemplate
 * bean, and aborts records every task whose onAbort has run.
 */
package com.torrotro.xlrelease.scheduler

import java.time.Duration
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

import com.torrotro.deployit.plugin.api.reflect.{Descriptor, DescriptorRegistry, PropertyDescriptor, PropertyKind, Type}
import com.torrotro.deployit.plugin.api.udm.Property
import com.torrotro.xlrelease.actors.ReleaseActorService
import com.torrotro.xlrelease.booter.XlrBooter
import com.torrotro.xlrelease.builder.TaskBuilder
import com.torrotro.xlrelease.domain.status.{ReleaseStatus, TaskStatus}
import com.torrotro.xlrelease.domain.{PluginTask, PluginTaskConfiguration, Release}
import com.torrotro.xlrelease.osgi.api.tasks.{TaskExecutionContext, TaskExecutionResult, TaskExecutorExtension}
import com.torrotro.xlrelease.osgi.spring.PluginExtensionRegistryImpl
import com.torrotro.xlrelease.repository.{Releases, Tasks}
import com.torrotro.xlrelease.service.ReleaseEditor
import com.torrotro.xlrelease.user.User
import com.torrotro.xlrelease.variable.VariableHelper
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.{AfterAll, BeforeAll, BeforeEach, Test}
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.core.annotation.MergedAnnotation
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.security.authentication.TestingAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder

import scala.jdk.CollectionConverters._

/** Plugin tasks of a type test.Hello, run by an extension whose input name says what it does. */
class PluginTaskExecutionTest {

  import PluginTaskExecutionTest._

  /**
   * Sets the admin on the test thread before each test, as the security context is held per
   * thread.
   */
  @BeforeEach
  def signIn(): Unit = SecurityContextHolder.getContext.setAuthentication(new TestingAuthenticationToken("admin", null, "ROLE_ADMIN"))

  @Test
  def thePluginRunsTheTaskAndItsOutputsStatusLineAndLogComeBackOrItFailsOrSuspends(): Unit = {
    // By name, Ann completes, fail fails, and suspend suspends for 1500 ms and completes on
    // resume.
    val (ann, fail, suspend) = (release("Ann"), release("fail"), release("suspend"))
    Seq(ann, fail, suspend).foreach(service.startRelease(_, User.SYSTEM))

    eventually(status(ann) == ReleaseStatus.COMPLETED && status(fail) == ReleaseStatus.FAILED)
    val done = task(ann)
    // The status line, the task's output property and the release variable mapped from it all hold
    // the greeting.
    assertEquals(Seq("Greeted Ann", "Hello, Ann", "Hello, Ann"), Seq(done.getStatusLine, done.getConfiguration.getProperty[String]("greeting"),
      releases.findById(ann).getVariablesByKeys.get("greeting").getValue))
    // A completed run leaves one chunk, numbered 1, and the expected payload ends in a newline
    // after the logged text.
    assertEquals(Seq(1 -> "Hello, Ann\n"), log(done))
    // The failed result's message becomes the task's first comment.
    assertEquals("Asked to fail", task(fail).getComments.get(0).getText)

    // Checked without polling, after Ann and fail have settled; the first run of suspend has
    // returned suspendFor by then.
    assertTrue(task(suspend).isSuspended)
    eventually(status(suspend) == ReleaseStatus.COMPLETED)
    // The resumed run has isResume set, so it falls to the greeting case and its log adds chunk 2
    // after the first run's chunk 1.
    assertEquals(Seq(1 -> "Suspended\n", 2 -> "Hello, suspend\n"), log(task(suspend)))
  }

  @Test
  def abortingTheReleaseAbortsItsRunningAndItsSuspendedPluginTask(): Unit = {
    val (running, suspended) = (release("wait"), release("suspend long"))
    Seq(running, suspended).foreach(service.startRelease(_, User.SYSTEM))
    // Waits until the running task has an execution id and WorkManager lists it as running, and
    // the other task is suspended, so each abort hits the intended state.
    eventually(task(running).getExecutionId != null && context.getBean(classOf[WorkManager]).isRunning(task(running).getId) && task(suspended).isSuspended)

    Seq(running, suspended).foreach(service.abortRelease(_, User.SYSTEM))
    // Both task ids land in aborts, so onAbort ran for the running task and for the suspended one.
    eventually(Seq(running, suspended).map(task(_).getId).forall(aborts.contains))
    // The suspended task keeps its chunk 1 and gets chunk 2 from onAbort.
    eventually(log(task(suspended)) == Seq(1 -> "Suspended\n", 2 -> "Aborted\n"))
    // The running task's only chunk comes from onAbort; its failed("Aborted") result adds no log
    // line.
    eventually(log(task(running)) == Seq(1 -> "Aborted\n"))
    assertEquals(Seq(TaskStatus.ABORTED, TaskStatus.ABORTED), Seq(running, suspended).map(task(_).getStatus))
    // After 1.5 s the running task still has its single chunk, so the end of the aborted run wrote
    // nothing more.
    Thread.sleep(1500)
    assertEquals(Seq(1 -> "Aborted\n"), log(task(running)), "the run ended without more log")
  }
}

object PluginTaskExecutionTest {

  private var context: ConfigurableApplicationContext = _
  private def service = context.getBean(classOf[ReleaseActorService])
  private def releases = context.getBean(classOf[Releases])

  /**
   * onAbort adds from one thread while the wait loop and the test thread read from others, so the
   * list must allow concurrent access.
   */
  private val aborts = new CopyOnWriteArrayList[String]()

  private object Hello extends TaskExecutorExtension {
    override def getTaskType: String = "test.Hello"

    /**
     * Cases are tried in order: fail and wait by exact name, any name starting with suspend on a
     * first run only, and every other name greets; "suspend long" suspends first and greets once
     * resumed.
     */
    override def execute(ctx: TaskExecutionContext): TaskExecutionResult = ctx.getInputProperty("name", classOf[String]).get match {
      case "fail" => TaskExecutionResult.failed("Asked to fail")
      case "wait" =>
        // The run ends once its onAbort has logged: the registry calls onAbort beside the run, and the run's end closes its log.
        while (!ctx.isAborted || !aborts.contains(ctx.getTaskId)) Thread.sleep(50)
        TaskExecutionResult.failed("Aborted")
      case name if name.startsWith("suspend") && !ctx.isResume =>
        ctx.log("Suspended")
        // "suspend" resumes after 1500 ms, well inside the 10 s polling limit, while "suspend
        // long" waits an hour and stays suspended until the abort.
        TaskExecutionResult.suspendFor(if (name == "suspend") Duration.ofMillis(1500) else Duration.ofHours(1))
      case name =>
        ctx.log(s"Hello, $name")
        ctx.setOutputProperty("greeting", s"Hello, $name")
        ctx.setStatusLine(s"Greeted $name")
        TaskExecutionResult.completed()
    }

    /**
     * Logs first and records afterwards, so once the wait loop sees the record, the Aborted chunk
     * is already logged.
     */
    override def onAbort(ctx: TaskExecutionContext): Unit = {
      ctx.log("Aborted")
      aborts.add(ctx.getTaskId)
    }
  }

  @BeforeAll
  def start(): Unit = {
    // test.Hello extends the PluginTaskConfiguration descriptor, is labelled Hello and is not
    // virtual.
    val descriptor = new Descriptor(Type.valueOf("test.Hello"), Type.valueOf(classOf[PluginTaskConfiguration]).getDescriptor, "Hello", "", false)
    Seq("name" -> "input", "greeting" -> "output").foreach { case (name, category) =>
      // Synthesizes a @Property annotation with only its category set: input for name, output for
      // greeting.
      val property = MergedAnnotation.of(classOf[Property], java.util.Map.of("category", category)).synthesize()
      descriptor.addSyntheticProperty(new PropertyDescriptor(descriptor, name, PropertyKind.STRING, property, ""))
    }
    // The type must be registered before the boot so the started application knows it.
    DescriptorRegistry.register(descriptor)
    context = XlrBooter.start()
    // The extension is registered under "test" after the boot, once the registry bean exists.
    context.getBean(classOf[PluginExtensionRegistryImpl]).register("test", Hello)
  }

  @AfterAll
  def stop(): Unit = {
    XlrBooter.stop()
    DescriptorRegistry.unregister(Type.valueOf("test.Hello"))
  }

  private def eventually(condition: => Boolean): Unit = {
    // Polls every 100 ms and fails with "not in time" once 10 s have passed without the condition
    // holding.
    val end = System.currentTimeMillis + 10000
    while (!condition) {
      assertTrue(System.currentTimeMillis < end, "not in time")
      Thread.sleep(100)
    }
  }

  private def status(releaseId: String) = releases.getStatus(releaseId)

  /**
   * Each release here holds exactly one task, so the first task is the plugin task.
   */
  private def task(releaseId: String) = releases.findById(releaseId).getAllTasks.get(0).asInstanceOf[PluginTask]

  /** The chunks of the task's log. */
  private def log(task: PluginTask): Seq[(Int, String)] = context.getBean("reportingJdbcTemplate", classOf[JdbcTemplate])
    .query("SELECT CHUNK, PAYLOAD FROM TASK_EXECUTION_LOGS WHERE TASK_ID = ? ORDER BY CHUNK",
      (rs, _) => rs.getInt(1) -> new String(rs.getBytes(2)), task.getId).asScala.toSeq

  /** A release from a template of one plugin task, whose output greeting goes into the variable ${greeting}. */
  private def release(name: String): String = {
    val editor = context.getBean(classOf[ReleaseEditor])
    val template = new Release
    template.setTitle(s"Template $name")
    val created = editor.createTemplate(template)
    val task = TaskBuilder.newPluginTask("test.Hello").build()
    task.setTitle(name)
    task.getConfiguration.setProperty("name", name)
    // Maps the task's output configuration.greeting into the release variable ${greeting}.
    task.getVariableMapping.put("configuration.greeting", "${greeting}")
    context.getBean(classOf[Tasks]).create(created.getPhases.get(0).getId, task)
    val release = new Release
    release.setTitle(name)
    release.setScheduledStartDate(new Date)
    val greeting = VariableHelper.newStringVariable("greeting")
    // The variable does not require a value, so the release can be created from the template
    // before the task has produced one.
    greeting.setRequiresValue(false)
    release.setVariables(java.util.List.of(greeting))
    // Returns only the id; tests reread the release on each check to see current state.
    editor.createFromTemplate(created.getId, release).getId
  }
}
