package com.torrotro.xlrelease.a2a.api;

import com.torrotro.xlrelease.osgi.api.spring.HostExtensionPoint;

/**
 * Skills that a plugin offers to other agents.
 */
public interface A2aSkillset extends HostExtensionPoint {
}
