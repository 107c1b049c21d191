package com.torrotro.xlrelease.api.v1;

/**
 * The public API of the shared configurations.
 */
public interface ConfigurationApi {
}
