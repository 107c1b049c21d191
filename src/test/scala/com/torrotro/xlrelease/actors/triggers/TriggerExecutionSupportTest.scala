/*
 * Exercises TriggerExecutionSupport with its services replaced by in-memory stubs. The script
 * always reports state "a", the trigger lookup always returns the one trigger held here, and
 * creating a release returns a new empty Release. The callbacks record the ids of started releases
 * and count mutes, so each test reads the support's decisions from started and muted. The
 * execution context is parasitic, so futures run on the calling thread. JUnit builds a fresh
 * instance, and so fresh fields, for each test.
 */
package com.torrotro.xlrelease.actors.triggers

import com.torrotro.xlrelease.actors.triggers.CronScheduler.QuartzCron
import com.torrotro.xlrelease.actors.triggers.TriggerExecutionSupport._
import com.torrotro.xlrelease.domain.{Release, ReleaseTrigger}
import com.torrotro.xlrelease.domain.status.ReleaseStatus
import com.torrotro.xlrelease.domain.variables.StringVariable
import com.torrotro.xlrelease.script.jython.JythonScriptService
import com.torrotro.xlrelease.service.ReleaseService
import com.torrotro.xlrelease.triggers.ReleaseTriggerService
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

import scala.collection.mutable.ListBuffer
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext}
import scala.util.Failure

class TriggerExecutionSupportTest {

  private val template = new Release
  template.setId("Applications/Release1")
  template.setStatus(ReleaseStatus.TEMPLATE)
  private val trigger = new ReleaseTrigger
  trigger.setId("Applications/Release1/Trigger1")
  trigger.setProperty("template", template)
  // The trigger's own execution id; results reported under another id are refused.
  trigger.setExecutionId("run")

  private val started = ListBuffer[String]()
  private var muted = 0
  /**
   * Implicit, so the support's methods that take callbacks pick these up: the first records the id
   * it gets, the second counts mutes.
   */
  private implicit val callbacks: ReleaseTriggerCallbacks = ReleaseTriggerCallbacks((id, _) => started += id, () => muted += 1)

  private val execution = new TriggerExecutionSupport {
    override val scriptService: JythonScriptService = new JythonScriptService(null) {
      // Every poll yields state "a" and no variables.
      override def executeTrigger(trigger: ReleaseTrigger): ReleaseTriggerResults = ReleaseTriggerResults("a", Map())
    }
    override val executionContext = ExecutionContext.parasitic
    override val triggerService: ReleaseTriggerService = new ReleaseTriggerService(null, null) {
      override def findById(triggerId: String): ReleaseTrigger = trigger
      override def update(trigger: ReleaseTrigger, executeScript: Boolean): Unit = ()
    }
    override val releaseService: ReleaseService = new ReleaseService(null, null, null) {
      // Increments the template's own counter, so a running triggered release shows on the
      // template that the stop check in the third test reads.
      override def incrementRunningTriggeredReleasesCount(template: Release): Unit = template.incrementRunningTriggeredReleasesCount()
      override def createFromReleaseTrigger(releaseTrigger: ReleaseTrigger): Release = new Release
    }
  }

  /**
   * Reports a change from previous to current under executionId and returns the resulting Try,
   * whose failure holds any refusal.
   */
  private def executed(executionId: String, previous: String, current: String) = execution.triggerExecuted(trigger.getId, executionId,
    ReleaseTriggerStateChange(ReleaseTriggerResults(previous, Map()), ReleaseTriggerResults(current, Map())))

  private def variable(key: String, value: String, required: Boolean) = {
    val variable = new StringVariable
    variable.setKey(key)
    variable.setValue(value)
    variable.setRequiresValue(required)
    variable.setShowOnReleaseStart(required)
    variable
  }

  @Test
  def aChangedStateStartsAReleaseAndAFirstStateOnlyOnTheInitialFire(): Unit = {
    template.setAllowConcurrentReleasesFromTrigger(true)
    // Equal states before and after start nothing.
    executed("run", "a", "a").get
    // A null previous state is a first poll, which starts nothing unless the trigger has
    // initialFire set.
    executed("run", null, "a").get
    assertEquals(0, started.size)
    trigger.setProperty("initialFire", true)
    executed("run", null, "a").get
    executed("run", "a", "b").get
    // With initialFire, the first poll and then the change from a to b each start one release: two
    // in all, none muted.
    assertEquals((2, 0), (started.size, muted))
  }

  @Test
  def aFirstPollRecordsItsState(): Unit = {
    // A first poll records the script's state "a" on the trigger.
    Await.result(execution.executeReleaseTrigger(trigger.getId), 1.second)
    assertEquals("a", trigger.getTriggerState)
  }

  @Test
  def aResultOfAnotherRunOrForATemplateWithARunningReleaseStops(): Unit = {
    // A result under another execution id fails with StopException.
    assertEquals(Failure(StopException), executed("another run", "a", "b"))
    executed("run", "a", "b").get
    // Concurrent releases were never allowed on this fresh template, so the one start also mutes
    // the trigger once. While that release runs, the next change fails with StopException.
    assertEquals((1, 1), (started.size, muted))
    assertEquals(Failure(StopException), executed("run", "b", "c"))
  }

  @Test
  def aRequiredStartVariableNeedsAValueFromTheTemplateOrTheTrigger(): Unit = {
    template.getVariables.add(variable("ticket", "", required = true))
    template.getVariables.add(variable("note", "", required = false))
    // The template requires ticket, its value is empty, and the trigger has no ticket, so the
    // start is refused with a message naming it; the optional note is not reported.
    assertEquals("Variable ${ticket} is not provided",
      assertThrows(classOf[IllegalArgumentException], () => execution.checkRequiredOnVariablesOnStart(template, trigger)).getMessage)
    // A trigger variable with the same key supplies the value, so the check passes.
    trigger.getVariables.add(variable("ticket", "T-1", required = false))
    execution.checkRequiredOnVariablesOnStart(template, trigger)
  }

  @Test
  def aQuartzCronExpressionHasAQuestionMarkInOneDayField(): Unit = {
    // Quartz needs ? in one of the two day fields: with both as *, day-of-week becomes ?.
    assertEquals("0 0 12 * * ?", "0 0 12 * * *".asQuartzCron)
    // Day-of-week is set, so day-of-month's * becomes ?, and the extra spaces are dropped.
    assertEquals("0 0 12 ? * MON", " 0 0 12  * * MON".asQuartzCron)
    // Both day fields are given, so the expression stays as it is.
    assertEquals("0 0 12 1 * MON", "0 0 12 1 * MON".asQuartzCron)
    // An expression that already has ? is unchanged.
    assertEquals("0 0 12 ? * *", "0 0 12 ? * *".asQuartzCron)
    // A seventh field, the year, is kept.
    assertEquals("0 0 12 * * ? 2030", "0 0 12 * * ? 2030".asQuartzCron)
  }
}
