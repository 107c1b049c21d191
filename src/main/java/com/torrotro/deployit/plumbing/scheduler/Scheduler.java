/*
 * Wraps each Runnable so that a RuntimeException is logged instead of lost. It runs the wrapped
 * work on a shared cached pool of daemon threads, which shutdown stops when the bean is destroyed.
 */
package com.torrotro.deployit.plumbing.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Runs work in the background, off the caller's thread; a failure is logged.
 */
@Component
public class Scheduler {

    private static final Logger logger = LoggerFactory.getLogger(Scheduler.class);

    /**
     * A cached pool reuses idle threads and otherwise creates new ones without a bound. Daemon
     * threads do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public void execute(Runnable work) {
        executor.execute(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                logger.error("Background work failed", e);
            }
        });
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts running work and drops work that has not started.
        executor.shutdownNow();
    }
}
