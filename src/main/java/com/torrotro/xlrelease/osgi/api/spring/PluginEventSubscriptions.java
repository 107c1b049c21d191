package com.torrotro.xlrelease.osgi.api.spring;

import java.util.function.Consumer;

/**
 * Lets a plugin receive the host's events of a type; closing the returned handle ends the
 * subscription.
 */
public interface PluginEventSubscriptions {

    AutoCloseable subscribe(Class<?> eventType, Consumer<Object> handler);
}
