/*
 * Stores and looks up Configuration items through the RepositoryService, and announces every write
 * on the event bus. Reads and searches go straight to the repository, with searches built as
 * SearchParameters limited to a Configuration type. Each write first resolves or assigns an id,
 * then persists, then publishes an event carrying the affected item. New items get their id from
 * the CiIdService under CUSTOM_CONFIGURATION_ROOT. Update and delete read the stored item before
 * changing it, so the event can carry its earlier state.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.events.ConfigurationCreatedEvent;
import com.torrotro.xlrelease.domain.events.ConfigurationDeletedEvent;
import com.torrotro.xlrelease.domain.events.ConfigurationUpdatedEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.service.CiIdService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class Configurations implements ConfigurationRepository {
    /**
     * Parent node for the ids that create() generates: the configuration root node name followed
     * by "/Custom".
     */
    public static final String CUSTOM_CONFIGURATION_ROOT = Metadata.ConfigurationItemRoot.CONFIGURATION.getRootNodeName() + "/Custom";

    private RepositoryService repositoryService;
    private CiIdService ciIdService;
    private XLReleaseEventBus eventBus;

    @Autowired
    public Configurations(RepositoryService repositoryService, CiIdService ciIdService, XLReleaseEventBus eventBus) {
        this.repositoryService = repositoryService;
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
    }

    public Configuration findById(String configurationInstanceId) {
        return repositoryService.read(configurationInstanceId);
    }

    public List<Configuration> findAll() {
        // Only a type filter is set here, unlike the paged title search below, which also fixes
        // page, page size and depth.
        SearchParameters query = new SearchParameters().setType(Type.valueOf(Configuration.class));
        return repositoryService.listEntities(query);
    }

    public List<Configuration> searchByTypeAndTitle(Type configurationType, String title) {
        // Asks for page 0 with 100 results per page.
        return searchByTypeAndTitle(configurationType, title, 100L);
    }

    public List<Configuration> searchByTypeAndTitle(Type configurationType, String title, long resultsPerPage) {
        // Checks the type before any query runs, so a type outside the Configuration hierarchy
        // fails with IllegalArgumentException instead of returning unrelated items.
        boolean typeIsConfiguration = configurationType.isSubTypeOf(Type.valueOf(Configuration.class));
        if (!typeIsConfiguration) {
            throw new IllegalArgumentException(String.format("Type '%s' is not Configuration sub-type", configurationType));
        }

        // Always the first page, at depth 1; callers choose only the page size.
        SearchParameters query = new SearchParameters()
                .setType(configurationType)
                .setPage(0l)
                .setResultsPerPage(resultsPerPage)
                .setDepth(1);
        // Only a non-empty title adds a "title" property filter; otherwise the results match on
        // type alone.
        if (Strings.isNotEmpty(title)) {
            query.addProperty("title", title);
        }
        return repositoryService.listEntities(query);
    }

    public List<Descriptor> findAllConfigurationDescriptors() {
        Type configurationType = Type.valueOf(Configuration.class);
        final Collection<Type> allTypes = DescriptorRegistry.getSubtypes(configurationType);
        final List<Descriptor> result = new ArrayList<Descriptor>();
        for (Type type : allTypes) {
            // Virtual descriptors are left out, so only non-virtual Configuration subtypes are
            // returned.
            if (!type.getDescriptor().isVirtual()) {
                result.add(type.getDescriptor());
            }
        }
        return result;
    }

    public Configuration updateWith(String configurationInstanceId, Configuration configuration) {
        // Read before overwriting so the update event gets the stored state as its original.
        Configuration original = findById(configurationInstanceId);
        // The id argument wins over any id already on the incoming object, which is then persisted
        // as given.
        configuration.setId(configurationInstanceId);
        repositoryService.update(configuration);
        eventBus.publish(new ConfigurationUpdatedEvent(original, configuration));
        return configuration;
    }

    public Configuration create(Configuration configuration) {
        // A fresh id is always assigned, replacing any id the caller set.
        final String id = getUniqueId(CUSTOM_CONFIGURATION_ROOT);
        configuration.setId(id);
        repositoryService.create(configuration);
        eventBus.publish(new ConfigurationCreatedEvent(configuration));
        return configuration;
    }

    public void delete(String configurationInstanceId) {
        // Fetched first because the deleted event needs the item, which cannot be read back after
        // deletion.
        Configuration configuration = findById(configurationInstanceId);
        repositoryService.delete(configurationInstanceId);
        eventBus.publish(new ConfigurationDeletedEvent(configuration));
    }

    public String getUniqueId(String parentId) {
        // The id is always requested for the Configuration type, whatever the concrete subtype.
        return ciIdService.getGloballyUniqueId(Type.valueOf(Configuration.class), parentId);
    }
}
