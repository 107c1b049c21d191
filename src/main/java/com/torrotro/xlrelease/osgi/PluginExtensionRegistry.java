package com.torrotro.xlrelease.osgi;

import com.torrotro.xlrelease.osgi.api.HostExtensionPoint;

import java.util.List;

/**
 * Access to plugin-contributed {@link HostExtensionPoint} implementations.
 */
public interface PluginExtensionRegistry {

    <T extends HostExtensionPoint> List<T> extensions(Class<T> extensionType);
}
