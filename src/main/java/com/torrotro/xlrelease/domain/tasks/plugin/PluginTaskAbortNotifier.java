package com.torrotro.xlrelease.domain.tasks.plugin;

import com.torrotro.xlrelease.domain.PluginTask;
import com.torrotro.xlrelease.domain.events.TaskAbortedEvent;
import com.torrotro.xlrelease.events.AsyncSubscribe;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.osgi.api.tasks.TaskExecutorExtension;

import jakarta.annotation.PostConstruct;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Delivers the {@code onAbort()} notification to a plugin task type extension when its task is
 * aborted, so the plugin can stop any external work it started.
 * <p>
 * The delivery is best-effort: failures are logged and never change the abort.
 */
@Component
public class PluginTaskAbortNotifier {

    private static final Logger logger = LoggerFactory.getLogger(PluginTaskAbortNotifier.class);

    private final PluginTaskExtensionResolver extensionResolver;
    private final PluginTaskExecutionRunner executionRunner;
    private final ExecutorService auxiliaryExecutor;
    private final XLReleaseEventBus eventBus;

    /**
     * Task ids already notified, kept in access order and bounded to the 500 most recently used
     * entries so it does not grow without limit.
     */
    private final Map<String, Boolean> notifiedTaskIds = new LinkedHashMap<>(64, 0.75f, true) {
        // Access order is on, so a repeated put moves an id to the newest end; once a 501st id
        // arrives the eldest is evicted, and an evicted id can be notified again.
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, Boolean> eldest) {
            return size() > 500;
        }
    };

    public PluginTaskAbortNotifier(final PluginTaskExtensionResolver extensionResolver,
                                   final PluginTaskExecutionRunner executionRunner,
                                   @Qualifier("auxiliary") final ExecutorService auxiliaryExecutor,
                                   final XLReleaseEventBus eventBus) {
        this.extensionResolver = extensionResolver;
        this.executionRunner = executionRunner;
        this.auxiliaryExecutor = auxiliaryExecutor;
        this.eventBus = eventBus;
    }

    /** Subscribe to the abort event. */
    @PostConstruct
    void subscribe() {
        // Registration is what lets the @AsyncSubscribe handler below receive TaskAbortedEvent.
        eventBus.register(this);
    }

    /** Consume the abort event; only plugin tasks are notified. */
    @AsyncSubscribe
    public void onTaskAborted(final TaskAbortedEvent event) {
        if (event.task() instanceof PluginTask pluginTask) {
            notifyAbort(pluginTask);
        }
    }

    /**
     * Record the task id as notified, returning whether it was already there. The map is not
     * synchronized, so concurrent aborts serialize here.
     */
    private synchronized boolean alreadyNotified(final String taskId) {
        // put returns the previous value, which is non-null only when the id was recorded before;
        // recording and checking happen in one step.
        return notifiedTaskIds.put(taskId, Boolean.TRUE) != null;
    }

    /**
     * Deliver the abort notification to the plugin for {@code task}. A plugin that cannot be
     * resolved or whose {@code onAbort()} throws is logged and otherwise ignored. Only fired for a
     * task that had started; an unstarted task has no external work to stop.
     */
    public void notifyAbort(final PluginTask task) {
        final String taskId = task.getId();
        // Checked before recording, so aborts of unstarted tasks never take a place in the bounded
        // map.
        if (!task.hasBeenStarted()) {
            return;
        }
        // Collapse repeated aborts of the same task into one delivery.
        if (alreadyNotified(taskId)) {
            return;
        }
        try {
            // Delivery runs on the auxiliary executor, so plugin code never runs on the thread
            // that handled the event.
            auxiliaryExecutor.submit(() -> runOnAbort(task, taskId));
        } catch (final RuntimeException e) {
            // The executor rejected the work: drop this notification.
            logger.warn("Could not schedule onAbort notification for plugin task {}", taskId, e);
        }
    }

    /** Runs on the auxiliary executor: resolves the extension and invokes its {@code onAbort()}. */
    private void runOnAbort(final PluginTask task, final String taskId) {
        try {
            // Resolution can throw PluginTaskExtensionNotResolvableException; it is caught below
            // like any other failure.
            final TaskExecutorExtension extension = extensionResolver.resolve(task.getConfiguration().getType().toString());
            // The plugin classloader is taken from the extension's own class.
            executionRunner.call(task, extension.getClass().getClassLoader(), () -> {
                extension.onAbort(new DefaultTaskExecutionContext(task, /* resume */ true));
                return null;
            });
            logger.debug("onAbort notification delivered for plugin task {}", taskId);
        } catch (final Exception e) {
            // Never let a failing notification affect the abort: log and move on.
            logger.warn("onAbort notification for plugin task {} failed (the abort itself is unaffected): {}",
                    taskId, e.getMessage(), e);
        }
    }
}
