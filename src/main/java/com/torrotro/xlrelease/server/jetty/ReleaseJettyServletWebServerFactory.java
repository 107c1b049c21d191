/*
 * Configures the embedded Jetty servlet factory from the server settings. The context root is
 * turned into a servlet context path and passed to the parent constructor together with the HTTP
 * port. When maintenance mode is on, a servlet context initializer also registers the
 * access-control filter.
 */
package com.torrotro.xlrelease.server.jetty;

import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.plumbing.MaintenanceModeAccessControlFilter;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.xlrelease.config.XlrConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;

/**
 * Jetty factory that listens on the configured port and context root and, in maintenance mode,
 * puts the maintenance filter after the security filters.
 */
public class ReleaseJettyServletWebServerFactory extends JettyServletWebServerFactory {

    private static final Logger logger = LoggerFactory.getLogger(ReleaseJettyServletWebServerFactory.class);

    public ReleaseJettyServletWebServerFactory(ServerConfiguration serverConfiguration, XlrConfig xlrConfig, PermissionEnforcer permissionEnforcer) {
        super(contextPath(serverConfiguration.getHttpContextRoot()), serverConfiguration.getHttpPort());
        if (serverConfiguration.isMaintenanceModeEnabled()) {
            logger.info("Maintenance mode is on: only admins are let in");
            MaintenanceModeAccessControlFilter filter = new MaintenanceModeAccessControlFilter(permissionEnforcer, serverConfiguration.isApiAccessRestricted());
            // Maps the filter to every path with isMatchAfter set to true, so it runs after
            // filters already on the context; a null dispatcher set means the REQUEST default.
            addInitializers(servletContext -> servletContext.addFilter("maintenanceModeAccessControlFilter", filter)
                    .addMappingForUrlPatterns(null, true, "/*"));
        }
    }

    /**
     * Adds a missing leading slash and drops one trailing slash, e.g. "xlr/" becomes "/xlr" and
     * "/" becomes "", the root path.
     */
    private static String contextPath(String contextRoot) {
        String path = contextRoot.startsWith("/") ? contextRoot : "/" + contextRoot;
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
