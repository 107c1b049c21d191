package com.torrotro.xlrelease.example;

import com.torrotro.xlrelease.mcp.api.McpToolset;

import org.slf4j.LoggerFactory;

/**
 * The example plugin's OSGi service: a toolset published by Declarative Services
 * (OSGI-INF/example-toolset.xml).
 */
public class ExampleToolset implements McpToolset {

    public ExampleToolset() {
        LoggerFactory.getLogger(ExampleToolset.class).info("Example toolset service started");
    }
}
