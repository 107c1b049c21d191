package com.torrotro.xlrelease.example;

import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.mcp.api.McpToolset;
import com.torrotro.xlrelease.osgi.api.configuration.ConnectionTestExtension;
import com.torrotro.xlrelease.osgi.api.configuration.ConnectionTestResult;

import java.net.HttpURLConnection;
import java.net.URI;

import org.slf4j.LoggerFactory;

/**
 * The Spring context of the example plugin (its X-Plugin-Context): a plain class, which the host
 * registers as a bean, and as a toolset and the connection test of example.Server since it is both.
 */
public class ExamplePluginContext implements McpToolset, ConnectionTestExtension {

    public ExamplePluginContext() {
        LoggerFactory.getLogger(ExamplePluginContext.class).info("Example plugin context started");
    }

    @Override
    public String getConfigurationType() {
        return "example.Server";
    }

    /** Succeeds when the server's URL answers over HTTP, whatever the status. */
    @Override
    public ConnectionTestResult test(Configuration configuration) {
        String url = configuration.getProperty("url");
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int status = connection.getResponseCode();
            connection.disconnect();
            return ConnectionTestResult.success("Connected to " + url + " (HTTP " + status + ")");
        } catch (Exception e) {
            return ConnectionTestResult.failure("Cannot reach " + url + ": " + e.getMessage(), e);
        }
    }
}
