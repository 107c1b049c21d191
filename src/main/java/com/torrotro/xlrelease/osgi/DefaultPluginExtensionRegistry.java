/*
 * Answers extension lookups by handing each call to the shared PluginExtensionRegistryImpl that
 * Spring injects, so this class keeps no extensions of its own.
 */
package com.torrotro.xlrelease.osgi;

import com.torrotro.xlrelease.osgi.api.HostExtensionPoint;
import com.torrotro.xlrelease.osgi.spring.PluginExtensionRegistryImpl;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The {@link PluginExtensionRegistry} on the registry that both plugin paths fill.
 */
@Component
public class DefaultPluginExtensionRegistry implements PluginExtensionRegistry {

    private final PluginExtensionRegistryImpl registry;

    public DefaultPluginExtensionRegistry(PluginExtensionRegistryImpl registry) {
        this.registry = registry;
    }

    @Override
    public <T extends HostExtensionPoint> List<T> extensions(Class<T> extensionType) {
        // Returns the registry's list for this type unchanged; this method adds no filtering,
        // sorting or copying.
        return registry.extensions(extensionType);
    }
}
