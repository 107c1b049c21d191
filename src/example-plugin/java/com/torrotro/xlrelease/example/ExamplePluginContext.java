package com.torrotro.xlrelease.example;

import com.torrotro.xlrelease.mcp.api.McpToolset;

import org.slf4j.LoggerFactory;

/**
 * The Spring context of the example plugin (its X-Plugin-Context): a plain class, which the host
 * registers as a bean, and as a toolset since it is one.
 */
public class ExamplePluginContext implements McpToolset {

    public ExamplePluginContext() {
        LoggerFactory.getLogger(ExamplePluginContext.class).info("Example plugin context started");
    }
}
