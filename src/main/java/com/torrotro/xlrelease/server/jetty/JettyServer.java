package com.torrotro.xlrelease.server.jetty;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.xlrelease.config.XlrConfig;

/**
 * Holds the settings that the embedded Jetty server is started with.
 */
public class JettyServer {

    private final ServerConfiguration serverConfiguration;
    private final XlrConfig xlrConfig;

    public JettyServer(ServerConfiguration serverConfiguration, XlrConfig xlrConfig) {
        this.serverConfiguration = serverConfiguration;
        this.xlrConfig = xlrConfig;
    }
}
