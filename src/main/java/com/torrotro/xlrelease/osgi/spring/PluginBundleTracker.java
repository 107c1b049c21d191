package com.torrotro.xlrelease.osgi.spring;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.util.tracker.BundleTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericApplicationContext;

// Tracks only Bundle.ACTIVE bundles. Rebuilding a plugin context when its bundle is modified is not
// wired: modifiedBundle only logs a warning. A bundle leaving ACTIVE is torn down in removedBundle.
public class PluginBundleTracker extends BundleTracker<PluginRuntime> {

    private static final Logger logger = LoggerFactory.getLogger(PluginBundleTracker.class);
    private final GenericApplicationContext parent;
    private final PluginTeardown teardown;
    private final PluginClassLoaderLeakSentinel leakSentinel;
    // True for the duration of close() so a bundle that goes ACTIVE mid-unregistration is ignored.
    private final AtomicBoolean detaching = new AtomicBoolean(false);

    public PluginBundleTracker(BundleContext context, GenericApplicationContext parent) {
        // With a null customizer, BundleTracker calls this class's own adding, modified and
        // removed methods.
        super(context, Bundle.ACTIVE, null);
        this.parent = parent;
        this.leakSentinel = new PluginClassLoaderLeakSentinel();
        // The tracker and the teardown share one leakSentinel, so shutting it down in close()
        // stops checks for every teardown this tracker runs.
        this.teardown = new PluginTeardown(
                parent.getBean(PluginExtensionRegistryImpl.class),
                parent.getBean(PluginEventSubscriptionsImpl.class),
                leakSentinel);
    }

    @Override
    public PluginRuntime addingBundle(Bundle bundle, BundleEvent event) {
        // Plugin isolation: any failure building one plugin's context is caught and logged here, and this
        // method returns null, which tells BundleTracker not to track the bundle. Other bundles are not
        // affected.
        if (detaching.get()) {
            // The tracker is being closed; ignore newly active bundles. See close().
            return null;
        }
        // An empty manifest means the bundle declares no Spring plugin, so it is skipped silently.
        Optional<PluginManifest> manifest;
        try {
            manifest = PluginManifest.from(bundle);
        } catch (InvalidPluginManifestException e) {
            // A declared-but-malformed marker is a plugin-author bug: skip building its context, but log
            // loudly so it is not mistaken for "not a Spring plugin".
            logger.error("Not tracking OSGi bundle {} as a Spring plugin: {}",
                    bundle.getSymbolicName(), e.getMessage());
            return null;
        }
        if (manifest.isEmpty()) {
            return null;
        }
        try {
            // The returned runtime becomes the tracked object and is handed back to removedBundle.
            return PluginContextFactory.build(bundle, manifest.get(), parent);
        } catch (PluginContextBuildException e) {
            // The context may be partially built. BundleTracker won't track this bundle, so removedBundle
            // will never fire for it: tear down the partial runtime here.
            logger.error("Failed to build Spring plugin context for OSGi bundle {} ({}); it will not be tracked",
                    bundle.getSymbolicName(), bundle.getVersion(), e.getCause());
            teardown.teardown(e.partialRuntime());
            return null;
        }
    }

    @Override
    public void modifiedBundle(Bundle bundle, BundleEvent event, PluginRuntime object) {
        // Only ACTIVE bundles are tracked, so a modification is unexpected; no rebuild happens here.
        logger.warn("Unexpected modifiedBundle callback for OSGi bundle {} while tracking only Bundle.ACTIVE; no rebuild is wired to this path - see PluginBundleTracker's Javadoc", bundle.getSymbolicName());
    }

    // Called when a tracked bundle leaves ACTIVE (stopped, restarted or uninstalled); its runtime is torn
    // down and a plugin is built again only on its next addingBundle.
    @Override
    public void removedBundle(Bundle bundle, BundleEvent event, PluginRuntime object) {
        // This path is not gated by detaching, so close() still tears down every tracked bundle.
        teardown.teardown(object);
    }

    @Override
    public void close() {
        // Ignore bundle-ACTIVE notifications while unregistering, so no context is built for a tracker
        // that is going away. removedBundle is not gated, so tracked bundles are still torn down.
        detaching.set(true);
        try {
            super.close();
        } finally {
            // Clear detaching even if super.close() throws so the tracker is never left permanently paused.
            detaching.set(false);
            // Runs last, after super.close() has run removedBundle for the tracked bundles.
            // shutdownNow then drops any checks those teardowns scheduled.
            leakSentinel.shutdown();
        }
    }
}
