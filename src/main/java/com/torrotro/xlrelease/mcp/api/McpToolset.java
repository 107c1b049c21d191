package com.torrotro.xlrelease.mcp.api;

import com.torrotro.xlrelease.osgi.api.spring.HostExtensionPoint;

/**
 * Tools that a plugin offers to model clients.
 */
public interface McpToolset extends HostExtensionPoint {
}
