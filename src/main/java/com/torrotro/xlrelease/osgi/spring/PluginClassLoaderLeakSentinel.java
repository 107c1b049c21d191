package com.torrotro.xlrelease.osgi.spring;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects and reports plugin classloader leaks after teardown.
 *
 * <p>Does not force GC. After a plugin is torn down only a {@link WeakReference} to its classloader is kept;
 * if, on a delayed check, that reference still resolves and no {@link ReferenceQueue} entry arrived, a leak
 * is logged as an {@code ERROR}.</p>
 *
 * <p>The checks run on {@link #scheduler}, a daemon {@link ScheduledExecutorService} that is stopped by
 * {@link #shutdown()}.</p>
 */
public class PluginClassLoaderLeakSentinel {

    private static final Logger logger = LoggerFactory.getLogger(PluginClassLoaderLeakSentinel.class);

    /**
     * Default delay before checking whether the classloader became collectible.
     */
    static final Duration DEFAULT_CHECK_DELAY = Duration.ofSeconds(30);

    private final ScheduledExecutorService scheduler;
    private final Duration checkDelay;

    /** Production constructor: a single daemon thread ({@code plugin-classloader-leak-sentinel}) + default delay. */
    public PluginClassLoaderLeakSentinel() {
        this(newDaemonScheduler(), DEFAULT_CHECK_DELAY);
    }

    private static ScheduledExecutorService newDaemonScheduler() {
        // Daemon: never blocks shutdown. Named for visibility in thread dumps.
        ThreadFactory daemon = runnable -> {
            Thread thread = new Thread(runnable, "plugin-classloader-leak-sentinel");
            thread.setDaemon(true);
            return thread;
        };
        // A single thread, so checks run one at a time in order of due time.
        return Executors.newSingleThreadScheduledExecutor(daemon);
    }

    /**
     * Test seam: inject a caller-owned {@link ScheduledExecutorService} and an arbitrary {@link #checkDelay}.
     */
    PluginClassLoaderLeakSentinel(ScheduledExecutorService scheduler, Duration checkDelay) {
        this.scheduler = scheduler;
        this.checkDelay = checkDelay;
    }

    /**
     * Watch the runtime's classloader; leak-checks after the configured delay (production default
     * {@link #DEFAULT_CHECK_DELAY}).
     */
    public void watch(final PluginRuntime runtime) {
        // Name, version and time are copied into plain fields, so the Watch holds no strong
        // reference to the runtime, bundle or context. Holding one would keep the classloader
        // reachable and turn every check into a leak report.
        final Bundle bundle = runtime.bundle();
        final String symbolicName = bundle.getSymbolicName();
        final Object version = bundle.getVersion();
        final Instant teardownTime = Instant.now();
        final ReferenceQueue<ClassLoader> queue = new ReferenceQueue<>();
        // This weak reference is the only link to the classloader kept here. The queue receives it
        // once it is cleared.
        final WeakReference<ClassLoader> reference = new WeakReference<>(runtime.context().getClassLoader(), queue);
        final Watch watch = new Watch(symbolicName, version, teardownTime, reference, queue);
        try {
            // Delays below one millisecond truncate to 0 and run the check at once.
            scheduler.schedule(() -> check(watch), checkDelay.toMillis(), TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            // A failed schedule must not propagate into teardown.
            logger.warn("Could not schedule leak-sentinel check for OSGi bundle {}", symbolicName, e);
        }
    }

    /** Logs a leak if the watched classloader has not become collectible. */
    void check(final Watch watch) {
        // Counts as collected if the reference is cleared or already enqueued. Each Watch is
        // checked only once, so a slow collection is reported and never re-checked.
        boolean collected = watch.reference.get() == null || watch.queue.poll() != null;
        if (!collected) {
            logger.error("Plugin classloader for OSGi bundle {} ({}) did not become collectible within {} of "
                            + "teardown (torn down at {}); this indicates a classloader leak",
                    watch.symbolicName, watch.version, checkDelay, watch.teardownTime);
        }
    }

    /** Stop the leak-check scheduler; pending checks are dropped. */
    void shutdown() {
        // After this, watch() can no longer schedule. Its RejectedExecutionException is a
        // RuntimeException, so it is only logged as a warning.
        scheduler.shutdownNow();
    }

    /**
     * Holds only the data needed for the log line, plus the weak reference and its queue.
     */
    static final class Watch {
        final String symbolicName;
        final Object version;
        final Instant teardownTime;
        final WeakReference<ClassLoader> reference;
        final ReferenceQueue<ClassLoader> queue;

        Watch(String symbolicName, Object version, Instant teardownTime,
              WeakReference<ClassLoader> reference, ReferenceQueue<ClassLoader> queue) {
            this.symbolicName = symbolicName;
            this.version = version;
            this.teardownTime = teardownTime;
            this.reference = reference;
            this.queue = queue;
        }
    }

}
