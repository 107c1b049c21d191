/*
 * Stand-in for the platform's repository adapter, which cannot be had: reads through the
 * repository service.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.service.validation.Validator;

public class RepositoryAdapter {

    private final RepositoryService repositoryService;

    public RepositoryAdapter(RepositoryService repositoryService, Validator validator, WorkDir workDir) {
        this.repositoryService = repositoryService;
    }

    public <T extends ConfigurationItem> T read(String id) {
        return repositoryService.read(id);
    }
}
