package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Configuration;

/**
 * Reads the shared configurations by id.
 */
public interface ConfigurationRepository {

    Configuration findById(String configurationInstanceId);
}
