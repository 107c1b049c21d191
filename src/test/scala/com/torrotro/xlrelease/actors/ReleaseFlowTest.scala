/*
 * Drives ReleaseFlow's state machine on in-memory releases built by the helpers below, with no
 * store or actors involved. Each test builds phases and tasks, then calls start, proceed,
 * markAsDone, fail and abort. It checks the titles of the tasks proceed reports as newly started,
 * and the statuses of tasks, groups, phases and the release. Changes cascade upward only through a
 * proceed or an abort, so the tests read parent statuses only after one of those. Every date
 * passed in is the single instant now.
 */
package com.torrotro.xlrelease.actors

import java.util.Date

import com.torrotro.xlrelease.domain._
import com.torrotro.xlrelease.domain.status.{PhaseStatus, ReleaseStatus, TaskStatus}
import com.torrotro.xlrelease.domain.status.TaskStatus._
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class ReleaseFlowTest {

  private val now = new Date

  /**
   * Links a task and its container both ways. The task id is the container id, a slash, then id,
   * and the title is the bare id, so titles from proceed compare with "A" or "B". The task is
   * appended to the container's list, so the order of task calls is the order the flow meets them.
   * For example, task(new Task, "A", p1) gives the id "Applications/Release1/Phase1/A".
   */
  private def task[T <: Task](t: T, id: String, container: TaskContainer): T = {
    t.setId(s"${container.getId}/$id")
    t.setTitle(id)
    t.setStatus(PLANNED)
    t.setContainer(container)
    container.getTasks.add(t)
    t
  }

  /**
   * Builds a planned release with phaseCount planned phases, Phase1 at index 0 through PhaseN at
   * index N-1; with zero it has no phases.
   */
  private def release(phaseCount: Int): Release = {
    val release = new Release
    release.setId("Applications/Release1")
    release.setStatus(ReleaseStatus.PLANNED)
    (1 to phaseCount).foreach { i =>
      val phase = new Phase
      phase.setId(s"Applications/Release1/Phase$i")
      phase.setStatus(PhaseStatus.PLANNED)
      release.addPhase(phase, i - 1)
    }
    release
  }

  /**
   * Starts the release and returns the titles the first proceed started; it changes the release,
   * so it is called once per release.
   */
  private def started(release: Release): Seq[String] = {
    ReleaseFlow.start(release, now)
    ReleaseFlow.proceed(release, now).map(_.getTitle)
  }

  private def statuses(tasks: Task*): Seq[TaskStatus] = tasks.map(_.getStatus)

  @Test
  def aPhaseRunsItsTasksOneAfterTheOtherAndTheReleaseItsPhases(): Unit = {
    val r = release(2)
    val (p1, p2) = (r.getPhase(0), r.getPhase(1))
    val a = task(new Task, "A", p1)
    val group = task(new SequentialGroup, "Group", p1)
    val b = task(new Task, "B", group)
    val c = task(new Task, "C", p2)

    // Only A starts, because a phase runs its children in order; the group and its child B wait.
    assertEquals(Seq("A"), started(r))
    assertEquals(Seq(IN_PROGRESS, PLANNED, PLANNED), statuses(a, group, b))

    ReleaseFlow.markAsDone(a, COMPLETED, now)
    // With A done, proceed enters the sequential group, and the group and its first child go in
    // progress together.
    assertEquals(Seq("B"), ReleaseFlow.proceed(r, now).map(_.getTitle))
    assertEquals(Seq(IN_PROGRESS, IN_PROGRESS), statuses(group, b))

    ReleaseFlow.markAsDone(b, COMPLETED, now)
    // B finishing completes the group and so phase 1, and the same proceed moves into phase 2 and
    // starts C.
    assertEquals(Seq("C"), ReleaseFlow.proceed(r, now).map(_.getTitle))
    assertEquals(Seq(COMPLETED), statuses(group))
    assertEquals(Seq(PhaseStatus.COMPLETED, PhaseStatus.IN_PROGRESS), Seq(p1.getStatus, p2.getStatus))

    ReleaseFlow.markAsDone(c, COMPLETED, now)
    // A single proceed after the last task completes both the last phase and the release.
    ReleaseFlow.proceed(r, now)
    assertEquals(ReleaseStatus.COMPLETED, r.getStatus)
    assertEquals(PhaseStatus.COMPLETED, p2.getStatus)
  }

  @Test
  def aParallelGroupStartsItsTasksAtOnceExceptOneALinkMakesWait(): Unit = {
    val r = release(1)
    val group = task(new ParallelGroup, "Group", r.getPhase(0))
    val a = task(new Task, "A", group)
    val b = task(new Task, "B", group)
    val c = task(new Task, "C", group)
    val link = new Link
    // The link makes C wait until its source A is done, although C sits in a parallel group.
    link.setProperty("source", a)
    link.setProperty("target", c)
    group.getLinks.add(link)

    // B has no incoming link, so it starts alongside A.
    assertEquals(Seq("A", "B"), started(r))
    assertEquals(Seq(PLANNED), statuses(c))
    ReleaseFlow.markAsDone(a, COMPLETED, now)
    assertEquals(Seq("C"), ReleaseFlow.proceed(r, now).map(_.getTitle))
  }

  @Test
  def aTaskThatWaitsForItsScheduledStartStaysPendingAndHoldsUpTheNext(): Unit = {
    val r = release(1)
    val a = task(new Task, "A", r.getPhase(0))
    a.setWaitForScheduledStartDate(true)
    // A minute ahead, so the scheduled start is still in the future when the release starts.
    a.setScheduledStartDate(new Date(System.currentTimeMillis + 60000))
    val b = task(new Task, "B", r.getPhase(0))

    // A waits as PENDING instead of running, and B stays planned behind it, so nothing is reported
    // as started.
    assertEquals(Nil, started(r))
    assertEquals(Seq(PENDING, PLANNED), statuses(a, b))
  }

  @Test
  def aFailedTaskFailsItsPhaseAndTheReleaseFailingWhileOthersRun(): Unit = {
    val r = release(1)
    val phase = r.getPhase(0)
    val group = task(new ParallelGroup, "Group", phase)
    val a = task(new Task, "A", group)
    val b = task(new Task, "B", group)
    val next = task(new Task, "Next", phase)
    started(r)

    // B still runs, so the failure only takes the group, phase and release to FAILING.
    ReleaseFlow.fail(a)
    ReleaseFlow.proceed(r, now)
    assertEquals(Seq(FAILED, FAILING), statuses(a, group))
    assertEquals((PhaseStatus.FAILING, ReleaseStatus.FAILING), (phase.getStatus, r.getStatus))

    ReleaseFlow.markAsDone(b, COMPLETED, now)
    // Once the last running sibling ends, FAILING turns into FAILED all the way up, and Next is
    // not started.
    ReleaseFlow.proceed(r, now)
    assertEquals(Seq(FAILED, PLANNED), statuses(group, next))
    assertEquals((PhaseStatus.FAILED, ReleaseStatus.FAILED), (phase.getStatus, r.getStatus))

    // Skipping the failed task lets the group end, so phase and release return to IN_PROGRESS and
    // Next starts.
    ReleaseFlow.markAsDone(a, SKIPPED, now)
    assertEquals(Seq("Next"), ReleaseFlow.proceed(r, now).map(_.getTitle))
    assertEquals((PhaseStatus.IN_PROGRESS, ReleaseStatus.IN_PROGRESS), (phase.getStatus, r.getStatus))
  }

  @Test
  def onlyARunningTaskIsDoneAndOnlyAPlannedOneDoneInAdvance(): Unit = {
    val r = release(1)
    val a = task(new Task, "A", r.getPhase(0))
    val b = task(new Task, "B", r.getPhase(0))
    started(r)
    // COMPLETED is refused for B, which is still planned.
    assertThrows(classOf[IllegalArgumentException], () => ReleaseFlow.markAsDone(b, COMPLETED, now))
    // SKIPPED_IN_ADVANCE is the reverse case: it is refused for A, which is running.
    assertThrows(classOf[IllegalArgumentException], () => ReleaseFlow.markAsDone(a, SKIPPED_IN_ADVANCE, now))
    ReleaseFlow.markAsDone(b, SKIPPED_IN_ADVANCE, now)
    // B is already skipped, so completing A leaves nothing to run and the next proceed completes
    // the release.
    ReleaseFlow.markAsDone(a, COMPLETED, now)
    ReleaseFlow.proceed(r, now)
    assertEquals(ReleaseStatus.COMPLETED, r.getStatus)
  }

  @Test
  def anAbortEndsWhatIsNotDoneAndGivesTheRunningTasks(): Unit = {
    val r = release(2)
    val a = task(new Task, "A", r.getPhase(0))
    val group = task(new ParallelGroup, "Group", r.getPhase(0))
    val (b, c) = (task(new Task, "B", group), task(new Task, "C", group))
    val d = task(new Task, "D", r.getPhase(1))
    started(r)
    ReleaseFlow.markAsDone(a, COMPLETED, now)
    ReleaseFlow.proceed(r, now)

    // abort returns the tasks that were running, B and C, and ends every task not yet done as
    // ABORTED, including D in the phase that never started; the completed A keeps its status.
    assertEquals(Seq("B", "C"), ReleaseFlow.abort(r, now).map(_.getTitle))
    assertEquals(Seq(COMPLETED, ABORTED, ABORTED, ABORTED, ABORTED), statuses(a, group, b, c, d))
    assertEquals(Seq(PhaseStatus.ABORTED, PhaseStatus.ABORTED, ReleaseStatus.ABORTED), Seq(r.getPhase(0).getStatus, r.getPhase(1).getStatus, r.getStatus))
    // An already aborted release cannot be aborted again.
    assertThrows(classOf[IllegalArgumentException], () => ReleaseFlow.abort(r, now))
  }
}
