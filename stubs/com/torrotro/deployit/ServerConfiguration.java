/*
 * Stand-in for the platform's server configuration, which cannot be had: the HTTP port, the context
 * root, maintenance mode and whether maintenance mode also restricts session-less API calls, read
 * from conf/server.conf through the Spring placeholders.
 */
package com.torrotro.deployit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ServerConfiguration {

    @Value("${http.port}")
    private int httpPort;

    @Value("${http.context.root}")
    private String httpContextRoot;

    @Value("${maintenance.mode}")
    private boolean maintenanceModeEnabled;

    @Value("${maintenance.api.access.restricted}")
    private boolean apiAccessRestricted;

    public int getHttpPort() {
        return httpPort;
    }

    public String getHttpContextRoot() {
        return httpContextRoot;
    }

    public boolean isMaintenanceModeEnabled() {
        return maintenanceModeEnabled;
    }

    public boolean isApiAccessRestricted() {
        return apiAccessRestricted;
    }
}
