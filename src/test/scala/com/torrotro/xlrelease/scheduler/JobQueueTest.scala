/*
 * Checks JobQueue timing and bookkeeping, and how a failing run becomes a failure of its task. The
 * first test submits jobs with different delays and replaces one. It checks that jobs come out in
 * start order and only after their delay, that the replaced job never comes out, that a taken
 * job's task counts as running until finish, and that get throws after stop. The second test runs
 * a throwing worker inside CompositeWorker and runs the job that it queues, which must report the
 * failure once.
 */
package com.torrotro.xlrelease.scheduler

import com.torrotro.xlrelease.domain.PluginTask
import com.torrotro.xlrelease.script.TaskSoftReference
import com.torrotro.xlrelease.scheduler.workers.{CompositeWorker, TaskWorkerFailureLogic, Worker}
import com.torrotro.xlrelease.actors.ReleaseActorService
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertSame, assertThrows, assertTrue}
import org.junit.jupiter.api.Test

import scala.concurrent.duration._

class JobQueueTest {

  private def job(taskId: String, delay: FiniteDuration): PluginTaskJob = {
    val task = new PluginTask
    task.setId(taskId)
    task.setExecutionId(s"$taskId-run")
    // The soft reference's loader returns the same task, so the job always resolves to it.
    PluginTaskJob(new TaskSoftReference[PluginTask](task, _ => task), delay)
  }

  @Test
  def jobsComeOutWhenTheirStartComesAndAReplacedOneNever(): Unit = {
    val queue = new JobQueue
    // a1 and a2 are both for task A, with a2 starting earlier at 200 ms; b starts at 100 ms.
    val (a1, b, a2) = (job("A", 300.millis), job("B", 100.millis), job("A", 200.millis))
    Seq(a1, b).foreach(queue.submit)
    // replace swaps a1 out for a2, so a1 never comes out of the queue.
    queue.replace(a2)
    val start = System.currentTimeMillis
    assertSame(b, queue.get())
    assertSame(a2, queue.get())
    // a2 is due 200 ms after submission, so at least 150 ms must pass before get returns it, which
    // shows get waits for a job's start.
    assertTrue(System.currentTimeMillis - start >= 150)
    // A counts as running from the moment its job is taken until finish is called.
    assertTrue(queue.isRunning("A"))
    queue.finish(a2)
    assertFalse(queue.isRunning("A"))
    queue.stop()
    assertThrows(classOf[JobQueueStopped], () => queue.get())
  }

  @Test
  def aJobWhoseRunBreaksFailsItsTaskThroughAFailJob(): Unit = {
    val queue = new JobQueue
    val failures = collection.mutable.Buffer[String]()
    // The worker throws on every PluginTaskJob and records the task id, execution id and message
    // that handleFailure receives.
    val worker = new Worker with TaskWorkerFailureLogic {
      override def releaseActorService: ReleaseActorService = null
      override def execute: Worker.ExecuteJob = { case _: PluginTaskJob => throw new IllegalStateException("gone") }
      override def processResult: Worker.ProcessJobResult = PartialFunction.empty
      override def handleFailure(taskId: String, executionId: String, error: Throwable): Unit = failures += s"$taskId $executionId ${error.getMessage}"
    }
    val composite = new CompositeWorker(java.util.List.of(worker), queue)
    // The failing run leaves a job in the queue, which the second execute runs, calling
    // handleFailure once with "A A-run gone".
    composite.execute(job("A", 0.millis))
    composite.execute(queue.get())
    assertEquals(Seq("A A-run gone"), failures.toSeq)
  }
}
