/*
 * Stand-in for the platform's CI repository, which cannot be had. FileRepositoryService is the
 * implementation.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

public interface RepositoryService {

    boolean exists(String id);

    /** Reads the item with all that it contains and refers to. */
    <T extends ConfigurationItem> T read(String id);

    /** Reads the item; its children and the items it refers to are read down to the given depth. */
    <T extends ConfigurationItem> T read(String id, int depth);

    <T extends ConfigurationItem> T read(String id, boolean useCache);

    <T extends ConfigurationItem> T read(String id, WorkDir workDir);

    void create(ConfigurationItem... items);

    void update(ConfigurationItem... items);

    void createOrUpdate(ConfigurationItem... items);

    /** Deletes the items with everything under them. */
    void delete(String... ids);

    void execute(ChangeSet changeSet);

    <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters);

    List<ConfigurationItemId> list(SearchParameters parameters);
}
