/*
 * Takes one plugin runtime apart in a fixed order of steps. Each step runs through step, which
 * logs a RuntimeException or LinkageError and moves on, so one failing step does not stop the ones
 * after it. Event subscriptions and registry entries are revoked before the child context is
 * closed, then caches keyed by its classloader are purged, and the leak sentinel is handed the
 * runtime last. teardown is final, so subclasses in this package may override individual steps but
 * not their order.
 */
package com.torrotro.xlrelease.osgi.spring;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginTeardown {
    private static final Logger logger = LoggerFactory.getLogger(PluginTeardown.class);

    private final PluginExtensionRegistryImpl extensionRegistry;
    private final PluginEventSubscriptionsImpl eventSubscriptions;
    private final PluginClassLoaderLeakSentinel leakSentinel;

    public PluginTeardown(PluginExtensionRegistryImpl extensionRegistry,
                          PluginEventSubscriptionsImpl eventSubscriptions,
                          PluginClassLoaderLeakSentinel leakSentinel) {
        this.extensionRegistry = extensionRegistry;
        this.eventSubscriptions = eventSubscriptions;
        this.leakSentinel = leakSentinel;
    }

    public final void teardown(PluginRuntime runtime) {
        step(runtime, "unregister HTTP mappings", this::unregisterHttpMappings);
        step(runtime, "quiesce", this::quiesce);
        step(runtime, "drop serialization resources", this::dropSerializationResources);
        step(runtime, "revoke event-bus subscriptions", this::revokeEventSubscriptions);
        // Removing entries before closeChildContext means extensions() stops returning this
        // bundle's beans before their context is closed.
        step(runtime, "remove extension registry entries", this::removeExtensionRegistryEntries);
        step(runtime, "unregister exported OSGi services", this::unregisterExportedOsgiServices);
        step(runtime, "close the child context", this::closeChildContext);
        // Coming after the context has closed, this purge also covers anything cached during
        // shutdown.
        step(runtime, "purge classloader-keyed caches", this::purgeClassloaderKeyedCaches);
        step(runtime, "drop all references", this::dropAllReferences);
        step(runtime, "start leak sentinel watch", leakSentinel::watch);
    }

    /**
     * Any Error other than LinkageError escapes and ends the teardown at that step.
     */
    private void step(PluginRuntime runtime, String description, Consumer<PluginRuntime> action) {
        try {
            action.accept(runtime);
        } catch (RuntimeException | LinkageError e) {
            logger.warn("Plugin teardown step '{}' failed for OSGi bundle {}; continuing with the remaining steps",
                    description, runtime.bundle().getSymbolicName(), e);
        }
    }

    void unregisterHttpMappings(PluginRuntime runtime) {
        // No-op step for now.
    }

    void quiesce(PluginRuntime runtime) {
        // No-op step for now.
    }

    void dropSerializationResources(PluginRuntime runtime) {
        // No-op step for now.
    }

    void revokeEventSubscriptions(PluginRuntime runtime) {
        // Subscriptions are found by the context's classloader, the same key used by the cache
        // purge.
        eventSubscriptions.closeAll(runtime.context().getClassLoader());
    }

    void removeExtensionRegistryEntries(PluginRuntime runtime) {
        // The tracker files OSGi-contributed extensions under the same symbolic name, so this also
        // removes those entries.
        extensionRegistry.unregister(runtime.bundle().getSymbolicName());
    }

    void unregisterExportedOsgiServices(PluginRuntime runtime) {
        // No-op step for now.
    }

    void closeChildContext(PluginRuntime runtime) {
        // Close the context with the plugin's classloader as TCCL, so classes resolved during
        // shutdown come from the plugin's own classloader.
        PluginExecutionContext.withPluginTccl(runtime.context().getClassLoader(), runtime.context()::close);
    }

    void purgeClassloaderKeyedCaches(PluginRuntime runtime) {
        PluginClassLoaderCachePurger.purge(runtime.context().getClassLoader());
    }

    void dropAllReferences(PluginRuntime runtime) {
        // Nothing of the plugin is held directly here; the runtime is handed to the leak sentinel next.
    }
}
