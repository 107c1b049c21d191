package com.torrotro.xlrelease.osgi;

import java.net.URL;
import java.util.Optional;

/**
 * Access to resources shipped inside plugins.
 */
public interface PluginResourceLocator {

    /**
     * Looks up a resource by path. Returns {@link Optional#empty()} when no
     * such resource is found.
     */
    Optional<URL> findResource(String path);
}
