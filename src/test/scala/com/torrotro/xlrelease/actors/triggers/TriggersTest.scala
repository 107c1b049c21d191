/*
 * Runs triggers end to end in the booted application, using a trigger type from an example plugin
 * jar whose script reads its state from a file named by the trigger. Each test builds a fresh
 * template and enabled trigger with templateWithTrigger, changes the file, then waits with
 * eventually until the stored trigger state or the releases made from the template show the
 * effect. Sleeps of a few seconds show that something stays the same across several polls. The
 * companion object boots the application once, installs the plugin and reboots so the type is
 * known, and at the end stops the trigger actors and deletes every template made.
 */
package com.torrotro.xlrelease.actors.triggers

import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}

import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.plugin.manager.PluginId
import com.torrotro.xlrelease.actors.{ActorSystemHolder, ReleaseActorService}
import com.torrotro.xlrelease.actors.triggers.TriggerActor.RunNowReleaseTrigger
import com.torrotro.xlrelease.booter.XlrBooter
import com.torrotro.xlrelease.domain.{PollType, Release, ReleaseTrigger, Task}
import com.torrotro.xlrelease.domain.status.{ReleaseStatus, TaskStatus}
import com.torrotro.xlrelease.domain.variables.StringVariable
import com.torrotro.xlrelease.osgi.OsgiRuntimeService
import com.torrotro.xlrelease.repository.{ReleaseTriggers, Releases, Tasks}
import com.torrotro.xlrelease.service.ReleaseEditor
import com.torrotro.xlrelease.triggers.ReleaseTriggerService
import com.torrotro.xlrelease.user.User
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.{AfterAll, BeforeAll, BeforeEach, Test}
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.security.authentication.TestingAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder

import scala.jdk.CollectionConverters._

/** Triggers of the example plugin's type, whose script reads its state from a file. */
class TriggersTest {

  import TriggersTest._

  /**
   * Polls and edits need a signed-in user, so an admin is put into the security context before
   * each test.
   */
  @BeforeEach
  def signIn(): Unit = SecurityContextHolder.getContext.setAuthentication(new TestingAuthenticationToken("admin", null, "ROLE_ADMIN"))

  @Test
  def aChangedStateCreatesAndStartsAReleaseFromTheTemplate(): Unit = {
    // Repeat polls with periodicity "1"; the first poll only records "1" and creates nothing.
    val (template, trigger, file) = templateWithTrigger(concurrent = true, PollType.REPEAT, "1")
    eventually(stored(trigger).getTriggerState == "1")
    assertEquals(Nil, releasesOf(template))
    // The new file content is a change of state, so one release must follow.
    Files.writeString(file, "2")
    eventually(releasesOf(template).size == 1)
    val release = releases.findById(releasesOf(template).head)
    // "Build ${content}" becomes "Build 2" and "v${content}" becomes "v2" from the trigger
    // variable content. The tags also carry the trigger and template names, and env keeps the
    // template's "dev".
    assertEquals(("Build 2", List(trigger.getName, template.getName, "triggered", "v2"), "dev"),
      (release.getTitle, release.getTags.asScala.toList, release.getVariablesByKeys.get("env").getValue))
    // The created release must also be started, not just stored.
    eventually(releases.getStatus(release.getId) == ReleaseStatus.IN_PROGRESS)
  }

  @Test
  def aCronTriggerPollsOnItsExpression(): Unit = {
    // A six-field cron with every field set to *, which fires each second.
    val (template, trigger, file) = templateWithTrigger(concurrent = true, PollType.CRON, "* * * * * *")
    eventually(stored(trigger).getTriggerState == "1")
    Files.writeString(file, "2")
    eventually(releasesOf(template).size == 1)
  }

  @Test
  def aTemplateWithoutConcurrentReleasesMutesItsTriggersWhileItsReleaseRuns(): Unit = {
    val (template, trigger, file) = templateWithTrigger(concurrent = false, PollType.REPEAT, "1")
    eventually(stored(trigger).getTriggerState == "1")
    Files.writeString(file, "2")
    eventually(releasesOf(template).size == 1)
    Files.writeString(file, "3")
    // Waits through several polls; the stored state stays "2" and no second release appears while
    // the first one runs.
    Thread.sleep(2500)
    assertEquals(("2", 1), (stored(trigger).getTriggerState, releasesOf(template).size))
    val task = releases.findById(releasesOf(template).head).getAllTasks.get(0)
    // Completing the release's only task lets it end, after which a second release must be
    // created.
    context.getBean(classOf[ReleaseActorService]).markTaskAsDoneWithScriptResults(TaskStatus.COMPLETED, task.getId, null, None, None, User.SYSTEM, null)
    eventually(releasesOf(template).size == 2)
  }

  @Test
  def disablingATriggerOrARunUnderAnotherExecutionIdStopsItsPolls(): Unit = {
    val (_, disabled, disabledFile) = templateWithTrigger(concurrent = true, PollType.REPEAT, "1")
    val (_, other, otherFile) = templateWithTrigger(concurrent = true, PollType.REPEAT, "1")
    eventually(stored(disabled).getTriggerState == "1" && stored(other).getTriggerState == "1")
    val toDisable = stored(disabled)
    toDisable.setEnabled(false)
    triggerService.update(toDisable)
    val elsewhere = stored(other)
    elsewhere.setExecutionId("another run")
    // Changed straight in the repository, so the trigger now carries an execution id other than
    // the running one.
    context.getBean(classOf[ReleaseTriggers]).update(elsewhere)
    // No poll that read the trigger before these changes may still be running.
    Thread.sleep(500)
    Files.writeString(disabledFile, "2")
    Files.writeString(otherFile, "2")
    // The other trigger still records "2", but after that its state stays put, while the disabled
    // trigger never leaves "1".
    eventually(stored(other).getTriggerState == "2")
    Files.writeString(otherFile, "3")
    Thread.sleep(2500)
    assertEquals(("1", "2", "another run"), (stored(disabled).getTriggerState, stored(other).getTriggerState, stored(other).getExecutionId))
  }

  @Test
  def runNowPollsAtOnce(): Unit = {
    // With a periodicity this long, only the run-now message can pick up the change within
    // eventually's wait.
    val (template, trigger, file) = templateWithTrigger(concurrent = true, PollType.REPEAT, "3600")
    eventually(stored(trigger).getTriggerState == "1")
    Files.writeString(file, "2")
    // The trigger actor is found under the trigger actors' parent by the URL-encoded template id,
    // and told to poll this trigger now.
    context.getBean(classOf[ActorSystemHolder]).actorSystem.actorSelection(s"/user/${TriggerActors.name}/${URLEncoder.encode(template.getId, UTF_8)}") ! RunNowReleaseTrigger(trigger.getId)
    eventually(releasesOf(template).size == 1)
  }
}

object TriggersTest {

  private var context: ConfigurableApplicationContext = _
  /**
   * Ids of every template made, deleted after all the tests.
   */
  private val templates = scala.collection.mutable.Buffer[String]()
  private def releases = context.getBean(classOf[Releases])
  private def triggerService = context.getBean(classOf[ReleaseTriggerService])

  @BeforeAll
  def start(): Unit = {
    context = XlrBooter.start()
    val plugin = Path.of("target/example-plugin-1.0.0.jar")
    context.getBean(classOf[OsgiRuntimeService]).installBundle(PluginId.LocalFile(plugin), Files.readAllBytes(plugin))
    context.getBean(classOf[XlrBooter]).reboot()
  }

  /** The templates go, so that no later start meets triggers of a type that it lacks. */
  @AfterAll
  def stop(): Unit = try {
    // The trigger actors stop before the templates are deleted, and the boot is stopped even if
    // either step throws.
    context.getBean(classOf[TriggerActorService]).stop()
    templates.foreach(releases.deleteTemplate)
  } finally XlrBooter.stop()

  /**
   * Re-evaluates the by-name condition every 100 ms and fails with "not in time" once 10 seconds
   * have passed.
   */
  private def eventually(condition: => Boolean): Unit = {
    val end = System.currentTimeMillis + 10000
    while (!condition) {
      assertTrue(System.currentTimeMillis < end, "not in time")
      Thread.sleep(100)
    }
  }

  private def stored(trigger: ReleaseTrigger) = triggerService.findById(trigger.getId)

  private def releasesOf(template: Release): List[String] =
    // Every non-template release whose origin is the given template; each one is loaded to read
    // its origin.
    releases.findReleaseIdsByStatus(ReleaseStatus.values.filterNot(_ == ReleaseStatus.TEMPLATE): _*).asScala
      .filter(id => releases.findById(id).getOriginTemplateId == template.getId).toList

  /**
   * A template with a manual task and the variable env, and its trigger, stored disabled and then
   * enabled, whose state file holds "1".
   */
  private def templateWithTrigger(concurrent: Boolean, pollType: PollType, periodicity: String): (Release, ReleaseTrigger, Path) = {
    val editor = context.getBean(classOf[ReleaseEditor])
    val data = new Release
    data.setTitle("Triggered")
    data.setDescription("To ${env}")
    data.setAllowConcurrentReleasesFromTrigger(concurrent)
    val template = editor.createTemplate(data)
    templates += template.getId
    // The template's first phase gets one plain Task, which the mute test later completes by hand.
    context.getBean(classOf[Tasks]).create(template.getPhases.get(0).getId, new Task)
    val variables = releases.findById(template.getId).getVariables
    // The first of the template's variables gets the value "dev".
    variables.get(0).setUntypedValue("dev")
    editor.updateVariables(template.getId, variables)

    val file = Files.createTempFile("state", null)
    Files.writeString(file, "1")
    // Created through its type descriptor, since the type exists only in the installed plugin.
    val trigger = Type.valueOf("example.StateFileTrigger").getDescriptor.newInstance[ReleaseTrigger](null)
    trigger.setProperty("pollType", pollType)
    trigger.setProperty("periodicity", periodicity)
    trigger.setProperty("stateFile", file.toString)
    trigger.setProperty("releaseTitle", "Build ${content}")
    trigger.getTags.addAll(java.util.List.of("triggered", "v${content}"))
    val content = new StringVariable
    content.setKey("content")
    trigger.getVariables.add(content)
    // Stored first, then read back and enabled through the service.
    context.getBean(classOf[ReleaseTriggers]).create(template.getId, trigger)
    val enabled = stored(trigger)
    enabled.setEnabled(true)
    triggerService.update(enabled)
    (template, trigger, file)
  }
}
