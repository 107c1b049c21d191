package com.torrotro.xlrelease.osgi.api.plugins;

/**
 * The host's queries about its plugins, offered to plugins.
 */
public interface PluginQueryApi {
}
