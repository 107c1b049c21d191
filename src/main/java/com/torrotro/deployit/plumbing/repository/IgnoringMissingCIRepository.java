/*
 * Repository adapter whose single-ID read returns null and logs at info level when the CI is
 * missing, instead of propagating NotFoundException. All other behavior comes from
 * RepositoryAdapter.
 */
package com.torrotro.deployit.plumbing.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryAdapter;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IgnoringMissingCIRepository extends RepositoryAdapter {
    private static final Logger logger = LoggerFactory.getLogger(IgnoringMissingCIRepository.class);

    @Autowired
    public IgnoringMissingCIRepository(RepositoryService repositoryService, Validator validator) {
        super(repositoryService, validator, null);
    }

    /*
        Returns null instead of failing when the CI cannot be found.
     */
    @Override
    public <T extends ConfigurationItem> T read(String id) {
        // Only NotFoundException is swallowed; other exceptions still propagate, and callers must
        // handle a null result.
        try {
            return super.read(id);
        } catch (NotFoundException e) {
            logger.info(String.format("Could not find CI [%s], it was removed", id));
            return null;
        }
    }
}
