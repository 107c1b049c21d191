/*
 * Makes the RESTEasy provider factory the current Providers for each incoming request, with
 * highest Spring precedence, so later code that resolves Providers from the RESTEasy context gets
 * the global factory.
 */
package com.torrotro.deployit.plumbing;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.ext.Provider;
import jakarta.ws.rs.ext.Providers;

import java.io.IOException;

import org.jboss.resteasy.core.ResteasyContext;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * This filter sets a current resteasy context.
 */
@Provider
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ResteasyProviderResponseFilter implements ContainerRequestFilter {

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        ResteasyProviderFactory instance = ResteasyProviderFactory.getInstance();
        // Pushes the factory onto the thread's RESTEasy context under the Providers key.
        ResteasyContext.pushContext(Providers.class, instance);
        // Also writes the same instance into the current context data map so that lookups against
        // that map find it.
        ResteasyContext.getContextDataMap(false).put(Providers.class, instance);
    }
}
