package com.torrotro.xlrelease.a2a.api;

/**
 * The host's way out to other agents, offered to plugins when the host has one.
 */
public interface A2aAgentGateway {
}
