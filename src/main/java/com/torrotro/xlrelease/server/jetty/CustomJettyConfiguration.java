/*
 * Declares the Spring beans that set up the embedded Jetty servlet server: a server object built
 * from server and release settings, a web server factory that also carries the permission enforcer
 * and every registered Jetty customizer, a server listener, and a shutdown listener. Spring fills
 * each method's parameters from other beans.
 */
package com.torrotro.xlrelease.server.jetty;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.xlrelease.config.XlrConfig;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CustomJettyConfiguration {

    @Bean
    public JettyServer jettyServer(ServerConfiguration serverConfiguration, XlrConfig xlrConfig) {
        return new JettyServer(serverConfiguration, xlrConfig);
    }

    @Bean
    public JettyServletWebServerFactory JettyServletWebServerFactory(ObjectProvider<JettyServerCustomizer> jettyServerCustomizers, ServerConfiguration serverConfiguration, XlrConfig xlrConfig, PermissionEnforcer permissionEnforcer) {
        // Built as the release-specific subclass but exposed as the plain factory type, with
        // server settings, release config and permission enforcer passed in.
        final JettyServletWebServerFactory factory = new ReleaseJettyServletWebServerFactory(serverConfiguration, xlrConfig, permissionEnforcer);
        // Customizers are appended after any already held, in Spring's priority order; with none
        // registered nothing is added.
        factory.getServerCustomizers().addAll(jettyServerCustomizers.orderedStream().collect(Collectors.toList()));
        return factory;
    }

    @Bean
    public JettyServerListener jettyServerListener(ServerConfiguration serverConfiguration) {
        return new JettyServerListener(serverConfiguration);
    }

    /**
     * Takes the whole application context rather than individual beans.
     */
    @Bean
    public ShutdownEventListener shutdownEventListener(ApplicationContext applicationContext){
        return new ShutdownEventListener(applicationContext);
    }
}
