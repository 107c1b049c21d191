/*
 * Immutable holder pairing a plugin bundle with its parsed manifest and its Spring application
 * context; PluginTeardown reads the bundle name and the context's classloader from it.
 */
package com.torrotro.xlrelease.osgi.spring;

import org.osgi.framework.Bundle;
import org.springframework.context.ConfigurableApplicationContext;

public final class PluginRuntime {

    private final Bundle bundle;
    private final PluginManifest manifest;
    private final ConfigurableApplicationContext context;

    public PluginRuntime(Bundle bundle, PluginManifest manifest, ConfigurableApplicationContext context) {
        this.bundle = bundle;
        this.manifest = manifest;
        this.context = context;
    }

    public Bundle bundle() {
        return bundle;
    }

    public PluginManifest manifest() {
        return manifest;
    }

    public ConfigurableApplicationContext context() {
        return context;
    }
}
