package com.torrotro.xlrelease.osgi.api;

/**
 * The extension points looked up through {@code com.torrotro.xlrelease.osgi.PluginExtensionRegistry};
 * they are host extension points like any other, so the one registry holds them.
 */
public interface HostExtensionPoint extends com.torrotro.xlrelease.osgi.api.spring.HostExtensionPoint {
}
