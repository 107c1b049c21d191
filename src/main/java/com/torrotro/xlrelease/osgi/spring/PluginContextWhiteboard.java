/*
 * Starts and stops the tracking of plugin bundles as the OSGi runtime attaches and detaches. Each
 * attach builds a fresh parent context from the host API catalog, the extension registry and the
 * event subscriptions, then opens a tracker over it. The parent and the tracker are set and
 * cleared together, and both methods are synchronized so that an attach and a detach cannot
 * interleave.
 */
package com.torrotro.xlrelease.osgi.spring;

import com.torrotro.xlrelease.booter.osgi.OsgiServiceWhiteboard;
import com.torrotro.xlrelease.osgi.HostApiCatalog;

import org.osgi.framework.BundleContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Runs the Spring-context plugins (bundles with an {@code X-Plugin-Context} header) while the OSGi
 * runtime runs: a {@link PluginBundleTracker} over the parent context of the host API.
 */
@Component
public class PluginContextWhiteboard implements OsgiServiceWhiteboard {

    private final HostApiCatalog hostApiCatalog;
    private final PluginExtensionRegistryImpl registry;
    private final PluginEventSubscriptionsImpl eventSubscriptions;
    private GenericApplicationContext parent;
    private PluginBundleTracker tracker;

    public PluginContextWhiteboard(HostApiCatalog hostApiCatalog, PluginExtensionRegistryImpl registry,
                                   PluginEventSubscriptionsImpl eventSubscriptions) {
        this.hostApiCatalog = hostApiCatalog;
        this.registry = registry;
        this.eventSubscriptions = eventSubscriptions;
    }

    @Override
    public synchronized void attach(BundleContext context) {
        // Closes any earlier tracker and parent first, so a repeated attach never leaves an older
        // tracker open.
        detach();
        parent = PluginApiParentContext.create(hostApiCatalog, registry, eventSubscriptions);
        tracker = new PluginBundleTracker(context, parent);
        tracker.open();
    }

    @Override
    public synchronized void detach() {
        // The tracker and the parent are always set and cleared together, so checking the tracker
        // covers both; a second detach does nothing.
        if (tracker != null) {
            tracker.close();
            parent.close();
            tracker = null;
            parent = null;
        }
    }
}
