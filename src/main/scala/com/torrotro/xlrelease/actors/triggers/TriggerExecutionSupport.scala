/*
 * Runs a release trigger's script on a dedicated executor and then decides, in a second call,
 * whether the result should start a release. executeReleaseTrigger loads the trigger and runs its
 * script. It saves the new state and variables only when either differs, and returns the before
 * and after pair. The caller hands that pair and an execution id to triggerExecuted. That method
 * stops if the id no longer matches or the template can't trigger releases; otherwise it creates
 * and starts a release when the polling state changed, using callbacks the caller supplies
 * implicitly.
 */
package com.torrotro.xlrelease.actors.triggers

import com.google.common.base.{Preconditions, Strings}
import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.domain.{Release, ReleaseTrigger}
import com.torrotro.xlrelease.script.jython.JythonScriptService
import com.torrotro.xlrelease.service.ReleaseService
import com.torrotro.xlrelease.triggers.ReleaseTriggerService
import com.torrotro.xlrelease.user.User
import grizzled.slf4j.Logging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try
import collection.JavaConverters._

object TriggerExecutionSupport {

  type StartNewRelease = (String, User) => Unit
  type MuteAllTriggers = () => Unit

  case class ReleaseTriggerResults(state: String, variables: Map[String, AnyRef]) {
    /**
     * Returns null, not an Option, when no variable has this name.
     */
    def variable(name:String): AnyRef = {
      variables.get(name).orNull
    }

    def variablesAsJavaMap: java.util.Map[String, AnyRef] = variables.asJava
  }

  case class ReleaseTriggerStateChange(previousResults: ReleaseTriggerResults, currentResults: ReleaseTriggerResults)

  def releaseTriggerResults(state: String, variables: java.util.Map[String, AnyRef]): ReleaseTriggerResults = {
    ReleaseTriggerResults(state, variables.asScala.toMap)
  }

  case class ReleaseTriggerCallbacks(startNewRelease: StartNewRelease, muteAllTriggers: MuteAllTriggers)

  /**
   * Thrown inside triggerExecuted's Try, so the caller receives Failure(StopException) rather than
   * an exception.
   */
  case object StopException extends RuntimeException
}

@Component
class TriggerExecution @Autowired() (val scriptService: JythonScriptService, val releaseService: ReleaseService,
                                     val triggerService: ReleaseTriggerService, xlrConfig: XlrConfig) extends TriggerExecutionSupport {
  /**
   * Every script run is scheduled on the executor configured for release triggers, not on the
   * caller's context.
   */
  override val executionContext: ExecutionContext = xlrConfig.executors.releaseTrigger.executionContext
}

trait TriggerExecutionSupport extends Logging {

  import TriggerExecutionSupport._

  val scriptService: JythonScriptService
  val releaseService: ReleaseService
  val triggerService: ReleaseTriggerService
  val executionContext: ExecutionContext

  def executeReleaseTrigger(triggerId: String): Future[ReleaseTriggerStateChange] = {
    // The lookup runs inside the Future too, so a failing findById or script fails the returned
    // Future.
    Future {
      logger.debug(s"Starting execution of $triggerId")
      val releaseTrigger = triggerService.findById(triggerId)

      // Store previous state and variables
      val previous = ReleaseTriggerResults(releaseTrigger.getTriggerState, releaseTrigger.getScriptVariableValues.asScala.toMap)
      val current = scriptService.executeTrigger(releaseTrigger)

      // Maps compare by content, so the same entries in a different order count as unchanged and
      // nothing is written.
      val unchanged = previous.state == current.state && previous.variables == current.variables
      if (!unchanged) {
        debug(s"Updating trigger with new state and/or variables on trigger : ${releaseTrigger.getId} ${releaseTrigger.getType}")
        saveNewState(releaseTrigger, current)
      }
      ReleaseTriggerStateChange(previous, current)
    }(executionContext)
  }

  /**
   * Reloads the trigger instead of reusing the one from executeReleaseTrigger, so changes made
   * while the script ran are seen. Any exception, including a failed variable check, comes back as
   * a Failure.
   */
  def triggerExecuted(releaseTriggerId: String, executionId: String, stateChange: ReleaseTriggerStateChange)
                     (implicit callbacks: ReleaseTriggerCallbacks): Try[Unit] = Try {
    val releaseTrigger = triggerService.findById(releaseTriggerId)

    if (shouldTriggerBeStopped(releaseTrigger, executionId)) {
      throw StopException
    } else {
      processReleaseTriggerStateChange(releaseTrigger, stateChange)
    }
  }

  private def processReleaseTriggerStateChange(releaseTrigger: ReleaseTrigger, stateChange: ReleaseTriggerStateChange)
                                              (implicit callbacks: ReleaseTriggerCallbacks): Unit = {
    val previous = stateChange.previousResults
    val current = stateChange.currentResults
    if (hasTriggerStateChanged(releaseTrigger, previous, current)) {
      info(s"State changed on trigger : ${releaseTrigger.getId}, ${releaseTrigger.getType}")
      info(s"New polling state: ${current.state}, old state: ${previous.state}")
      createAndStartRelease(releaseTrigger)
    }
  }

  private def createAndStartRelease(releaseTrigger: ReleaseTrigger)(implicit callbacks: ReleaseTriggerCallbacks): Unit = {
    val template = releaseTrigger.getTemplate
    // The check runs first, so a missing value throws before the running count is incremented or
    // any trigger is muted.
    checkRequiredOnVariablesOnStart(template, releaseTrigger)
    incrementRunningReleases(template)
    muteReleaseTriggerIfConcurrentReleaseNotAllowed(template)
    val release = releaseService.createFromReleaseTrigger(releaseTrigger)
    info(s"Release ${release.getId} has been created by trigger ${releaseTrigger.getId}")

    callbacks.startNewRelease(release.getId, User.SYSTEM)
  }

  /**
   * Checks only template variables that require a value and are shown on release start. A trigger
   * variable with the same key and a non-empty value satisfies it. If that variable is absent or
   * empty, the template's own value must be non-empty, or an IllegalArgumentException reads
   * "Variable ${x} is not provided".
   */
  def checkRequiredOnVariablesOnStart(template: Release, trigger: ReleaseTrigger): Unit = {
    template.getVariables.asScala.filter(_.getRequiresValue).filter(_.getShowOnReleaseStart)
      .filter(v => trigger.getVariables.asScala.find(_.getKey == v.getKey).fold(true)(_.isValueEmpty()))
      .foreach { variable =>
        Preconditions.checkArgument(!variable.isValueEmpty, String.format("Variable ${%s} is not provided", variable.getKey), Seq.empty: _*)
      }
  }

  private def incrementRunningReleases(template: Release): Unit = {
    releaseService.incrementRunningTriggeredReleasesCount(template)
  }

  private def muteReleaseTriggerIfConcurrentReleaseNotAllowed(template: Release)(implicit callbacks: ReleaseTriggerCallbacks): Unit = {
    if (!template.isAllowConcurrentReleasesFromTrigger) {
      callbacks.muteAllTriggers()
    }
  }

  private def saveNewState(releaseTrigger: ReleaseTrigger, current: ReleaseTriggerResults): Unit = {
    releaseTrigger.setTriggerStateFromResults(current.state)
    releaseTrigger.setScriptVariablesFromResults(current.variables.asJava)
    // executeScript = false stores the values without asking the update to run the script.
    triggerService.update(releaseTrigger, executeScript = false)
  }

  private def shouldTriggerBeStopped(releaseTrigger: ReleaseTrigger, initialExecutionId: String): Boolean = {
    val executionId = releaseTrigger.getExecutionId
    // Stops when the stored execution id differs from the one this run started with, or when the
    // template no longer allows triggered releases.
    initialExecutionId != executionId || !releaseTrigger.getTemplate.canTriggerReleases
  }

  /**
   * A null or empty previous state counts only on an initial fire. For example, "" to "a" fires
   * only if isInitialFire, "a" to "b" always fires, and equal states never do.
   */
  private def hasTriggerStateChanged(trigger: ReleaseTrigger, previous: ReleaseTriggerResults, current: ReleaseTriggerResults): Boolean = {
    (!Strings.isNullOrEmpty(previous.state) || trigger.isInitialFire) && previous.state != current.state
  }
}
