/*
 * Turns the name, suspendSeconds, seconds and fail inputs of one task run into a single result: a
 * suspension, a failure, or a completion with a greeting output. If suspendSeconds is above zero
 * and isResume is false, execute returns a suspension at once. Otherwise it waits out seconds,
 * polling isAborted, and then greets or fails. onAbort only logs, and execute notices the abort on
 * its own.
 */
package com.torrotro.xlrelease.example;

import com.torrotro.xlrelease.osgi.api.tasks.TaskExecutionContext;
import com.torrotro.xlrelease.osgi.api.tasks.TaskExecutionResult;
import com.torrotro.xlrelease.osgi.api.tasks.TaskExecutorExtension;

import java.time.Duration;

import org.slf4j.LoggerFactory;

/**
 * Runs the plugin tasks of type example.Hello (an OSGi service, OSGI-INF/example-hello-task.xml):
 * greets its name after a run of its seconds, first suspending for its suspendSeconds if set, or
 * fails when asked to.
 */
public class ExampleHelloTask implements TaskExecutorExtension {

    @Override
    public String getTaskType() {
        return "example.Hello";
    }

    @Override
    public TaskExecutionResult execute(TaskExecutionContext context) throws InterruptedException {
        String name = context.getInputProperty("name", String.class).orElse("world");
        int suspendSeconds = context.getInputProperty("suspendSeconds", Integer.class).orElse(0);
        // Example: suspendSeconds 30 on a run where isResume is false suspends for 30 s. When
        // isResume is true, the same input falls through to the wait below.
        if (suspendSeconds > 0 && !context.isResume()) {
            context.log("Suspended for " + suspendSeconds + " s");
            context.setStatusLine("Waiting " + suspendSeconds + " s");
            return TaskExecutionResult.suspendFor(Duration.ofSeconds(suspendSeconds));
        }
        // A missing seconds input gives 0, so end is now and the loop never runs. A seconds input
        // of 3 gives 3000 ms, polled in 100 ms steps, and the wait ends early once isAborted turns
        // true.
        long end = System.currentTimeMillis() + 1000L * context.getInputProperty("seconds", Integer.class).orElse(0);
        while (System.currentTimeMillis() < end && !context.isAborted()) {
            Thread.sleep(100);
        }
        // If both abort and fail apply, the failure message is Aborted.
        if (context.isAborted() || context.getInputProperty("fail", Boolean.class).orElse(false)) {
            context.log("Not greeting " + name);
            return TaskExecutionResult.failed(context.isAborted() ? "Aborted" : "Asked to fail");
        }
        context.log("Hello, " + name + "!");
        context.setOutputProperty("greeting", "Hello, " + name + "!");
        context.setStatusLine("Greeted " + name);
        return TaskExecutionResult.completed();
    }

    @Override
    public void onAbort(TaskExecutionContext context) {
        context.log("Aborted");
        LoggerFactory.getLogger(ExampleHelloTask.class).info("Task {} aborted", context.getTaskId());
    }
}
