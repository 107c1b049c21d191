package com.torrotro.xlrelease.osgi.api.a2a;

import com.torrotro.xlrelease.osgi.api.spring.HostExtensionPoint;

/**
 * A transport that a plugin adds for agent-to-agent messages.
 */
public interface A2aTransportExtension extends HostExtensionPoint {
}
