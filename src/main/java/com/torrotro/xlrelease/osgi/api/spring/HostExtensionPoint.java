package com.torrotro.xlrelease.osgi.api.spring;

/**
 * Marks the interfaces through which plugins extend the host. The host registers a plugin's bean
 * under every sub-interface of this one that it implements.
 */
public interface HostExtensionPoint {
}
