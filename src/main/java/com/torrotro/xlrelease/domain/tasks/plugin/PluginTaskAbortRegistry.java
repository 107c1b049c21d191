/*
 * Maps execution ids to the context and extension of a running plugin task so that an abort
 * request can reach it. Register and unregister add and drop entries. Abort removes the entry,
 * marks the context aborted on the caller's thread, then runs the extension's onAbort on the
 * auxiliary executor. That worker temporarily installs the context's secret registry and the
 * extension's class loader, restoring both afterward.
 */
package com.torrotro.xlrelease.domain.tasks.plugin;

import com.torrotro.xlrelease.osgi.api.tasks.SecretRegistry;
import com.torrotro.xlrelease.osgi.api.tasks.TaskExecutorExtension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Tracks in-flight plugin task executions so abort can be routed back to the running extension.
 */
@Component
public class PluginTaskAbortRegistry {

    private static final Logger logger = LoggerFactory.getLogger(PluginTaskAbortRegistry.class);

    /**
     * Concurrent map so that register, unregister and abort can be called from different threads;
     * a later register with the same id replaces the earlier entry.
     */
    private final Map<String, Registration> running = new ConcurrentHashMap<>();
    private final ExecutorService auxiliaryExecutor;

    public PluginTaskAbortRegistry(@Qualifier("auxiliary") final ExecutorService auxiliaryExecutor) {
        this.auxiliaryExecutor = auxiliaryExecutor;
    }

    public void register(final String executionId, final DefaultTaskExecutionContext context, final TaskExecutorExtension extension) {
        if (executionId == null) return;
        running.put(executionId, new Registration(context, extension));
    }

    public void unregister(final String executionId) {
        if (executionId == null) return;
        running.remove(executionId);
    }

    /**
     * Marks the context aborted and fires the extension's {@code onAbort} hook on an aux thread. Best-effort.
     *
     * @return {@code true} if a live extension was found and the hook scheduled
     */
    public boolean abort(final String executionId) {
        if (executionId == null) return false;
        // Removing the entry instead of reading it lets only one of two concurrent abort calls get
        // the registration, so the second returns false and onAbort is scheduled once.
        final Registration registration = running.remove(executionId);
        if (registration == null) {
            return false;
        }
        // The flag is set before scheduling so the running task can see the abort without waiting
        // for the auxiliary thread.
        registration.context.markAborted();
        auxiliaryExecutor.execute(() -> runOnAbort(executionId, registration));
        return true;
    }

    private void runOnAbort(final String executionId, final Registration registration) {
        final ClassLoader previousTccl = Thread.currentThread().getContextClassLoader();
        final SecretRegistry previousSecrets = SecretRegistry.install(registration.context.secretRegistry());
        try {
            // The extension's own class loader becomes the context loader so that classes it looks
            // up by name resolve from its plugin.
            Thread.currentThread().setContextClassLoader(registration.extension.getClass().getClassLoader());
            registration.extension.onAbort(registration.context);
        } catch (Throwable t) {
            // Catching Throwable would swallow an interrupt, so the flag is set again to keep it
            // visible to the executor thread.
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Log the throwable name only, not its message.
            logger.warn("Plugin task extension's onAbort threw {} for execution '{}'", t.getClass().getName(), executionId);
        } finally {
            // The nested finally restores the secret registry even if resetting the class loader
            // throws.
            try {
                Thread.currentThread().setContextClassLoader(previousTccl);
            } finally {
                SecretRegistry.restore(previousSecrets);
            }
        }
    }

    private static final class Registration {
        private final DefaultTaskExecutionContext context;
        private final TaskExecutorExtension extension;

        private Registration(final DefaultTaskExecutionContext context, final TaskExecutorExtension extension) {
            this.context = context;
            this.extension = extension;
        }
    }
}
