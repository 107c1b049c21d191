/*
 * Logs a stop message only when the context being closed is the one that this listener was built
 * with.
 */
package com.torrotro.xlrelease.server.jetty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;

/**
 * Tells when the server's own context closes; closing plugin contexts below it are not the server
 * stopping.
 */
public class ShutdownEventListener implements ApplicationListener<ContextClosedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(ShutdownEventListener.class);

    private final ApplicationContext applicationContext;

    public ShutdownEventListener(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        // Checks identity because a child context's ContextClosedEvent also reaches listeners in
        // its parent; that event's context is a different object, so it is skipped.
        if (event.getApplicationContext() == applicationContext) {
            logger.info("Server is stopping");
        }
    }
}
