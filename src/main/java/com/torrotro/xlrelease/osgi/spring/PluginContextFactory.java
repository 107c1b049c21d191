package com.torrotro.xlrelease.osgi.spring;

import com.torrotro.xlrelease.osgi.api.spring.HostExtensionPoint;

import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWiring;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Builds a refreshed {@link AnnotationConfigApplicationContext} for a tracked Spring plugin bundle, and registers
 * the {@link HostExtensionPoint} beans the plugin contributed.
 *
 * <p>Sets the context's classloader and the bean factory's bean classloader to the bundle's classloader, runs
 * {@code refresh()} through {@link PluginExecutionContext#withPluginTccl}, and registers each
 * {@code HostExtensionPoint} bean into the {@link PluginExtensionRegistry}.</p>
 */
public final class PluginContextFactory {

    private PluginContextFactory() {}

    /**
     * Build and refresh the plugin context. If anything fails after the runtime has been created, a
     * {@link PluginContextBuildException} carrying the partial runtime is thrown so {@link PluginBundleTracker} can
     * tear it down; a failure to load the config class propagates as {@link InvalidPluginManifestException}.
     */
    public static PluginRuntime build(final Bundle bundle, final PluginManifest manifest,
                                      final GenericApplicationContext parent) {
        // PluginBundleTracker passes only ACTIVE bundles, and those are resolved, so they have a
        // wiring.
        final ClassLoader bundleClassLoader = bundle.adapt(BundleWiring.class).getClassLoader();
        // Loaded before the runtime exists. Its InvalidPluginManifestException is not wrapped, and
        // there is nothing to tear down.
        final Class<?> configClass = loadConfigClass(bundle, manifest);

        final AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        // Created before any step that can fail, so the catch can hand it to the caller for
        // teardown.
        final PluginRuntime partial = new PluginRuntime(bundle, manifest, ctx);
        try {
            // The parent lets plugin beans resolve host beans. Both class loaders are set before
            // register and refresh, so bean classes resolve from the bundle.
            ctx.setParent(parent);
            ctx.setClassLoader(bundleClassLoader);
            ctx.getBeanFactory().setBeanClassLoader(bundleClassLoader);
            ctx.register(configClass);

            // Refresh with the plugin classloader as thread context classloader.
            PluginExecutionContext.withPluginTccl(bundleClassLoader, ctx::refresh);

            // Runs only after a successful refresh, so a failed refresh registers no extension
            // points.
            registerExtensionPoints(bundle, parent, ctx);
        } catch (RuntimeException | LinkageError e) {
            throw new PluginContextBuildException(partial, e);
        }
        return partial;
    }

    // Registers every HostExtensionPoint bean of the plugin context under the bundle's symbolic name.
    private static void registerExtensionPoints(final Bundle bundle, final GenericApplicationContext parent,
                                                final AnnotationConfigApplicationContext ctx) {
        final PluginExtensionRegistryImpl registry = parent.getBean(PluginExtensionRegistryImpl.class);
        ctx.getBeansOfType(HostExtensionPoint.class)
                .values()
                .forEach(bean -> registry.register(bundle.getSymbolicName(), bean));
    }

    private static Class<?> loadConfigClass(final Bundle bundle, final PluginManifest manifest) {
        try {
            return bundle.loadClass(manifest.pluginContextClassName());
        } catch (ClassNotFoundException e) {
            throw new InvalidPluginManifestException(bundle, "X-Plugin-Context",
                    "class " + manifest.pluginContextClassName() + " could not be loaded from the bundle's own "
                            + "classloader", e);
        }
    }
}
