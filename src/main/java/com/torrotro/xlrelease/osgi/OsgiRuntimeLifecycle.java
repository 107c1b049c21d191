package com.torrotro.xlrelease.osgi;

import org.springframework.context.SmartLifecycle;

/**
 * Lifecycle of the OSGi runtime that hosts the plugins.
 */
public interface OsgiRuntimeLifecycle extends SmartLifecycle {
}
