/*
 * Logs the local address that the server answers on once the embedded web server is initialized,
 * built from the actual port and the configured context root.
 */
package com.torrotro.xlrelease.server.jetty;

import com.torrotro.deployit.ServerConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;

/**
 * Tells where the server listens once Jetty has started.
 */
public class JettyServerListener implements ApplicationListener<WebServerInitializedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(JettyServerListener.class);

    private final ServerConfiguration serverConfiguration;

    public JettyServerListener(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
    }

    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        logger.info("Server started on http://localhost:{}{}", event.getWebServer().getPort(), serverConfiguration.getHttpContextRoot());
    }
}
