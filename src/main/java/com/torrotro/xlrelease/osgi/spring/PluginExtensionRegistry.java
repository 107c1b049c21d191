package com.torrotro.xlrelease.osgi.spring;

import com.torrotro.xlrelease.osgi.api.spring.HostExtensionPoint;

import java.util.List;

/**
 * The lookup side only. PluginContextFactory fills PluginExtensionRegistryImpl under each bundle's
 * symbolic name.
 */
public interface PluginExtensionRegistry {

    /** @return the extensions contributed by registered plugin contexts that implement {@code extensionType}. */
    <T extends HostExtensionPoint> List<T> extensions(Class<T> extensionType);
}
