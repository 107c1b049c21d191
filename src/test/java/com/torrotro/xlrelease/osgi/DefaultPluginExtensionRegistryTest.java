package com.torrotro.xlrelease.osgi;

import com.torrotro.xlrelease.osgi.api.HostExtensionPoint;
import com.torrotro.xlrelease.osgi.spring.PluginExtensionRegistryImpl;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DefaultPluginExtensionRegistryTest {

    interface Probe extends HostExtensionPoint {
    }

    @Test
    void findsWhatThePluginsRegistered() {
        PluginExtensionRegistryImpl registry = new PluginExtensionRegistryImpl();
        Probe probe = new Probe() {
        };
        registry.register("plugin", probe);
        assertEquals(List.of(probe), new DefaultPluginExtensionRegistry(registry).extensions(Probe.class));
    }
}
