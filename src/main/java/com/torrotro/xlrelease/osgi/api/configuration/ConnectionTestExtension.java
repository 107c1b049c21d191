package com.torrotro.xlrelease.osgi.api.configuration;

import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.osgi.api.HostExtensionPoint;

/**
 * A plugin's connection test for one configuration type.
 */
public interface ConnectionTestExtension extends HostExtensionPoint {

    /** The type name of the configurations this tests, e.g. "example.Server". */
    String getConfigurationType();

    ConnectionTestResult test(Configuration configuration);
}
