/*
 * Stand-in for the platform's REST resource of the CI repository, which cannot be had: the read of
 * one item and the query of item ids.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.RoleService;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.service.validation.Validator;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Date;
import java.util.List;

public class RepositoryResource {

    private final RepositoryService repositoryService;

    public RepositoryResource(RepositoryService repositoryService, Validator validator, RoleService roleService, WorkDirFactory workDirFactory) {
        this.repositoryService = repositoryService;
    }

    @GET
    @Path("ci/{ID:.+}")
    public ConfigurationItem read(@PathParam("ID") String id) {
        return repositoryService.read(id);
    }

    /** Ids of the items that match; a resultsPerPage of -1 gives all of them. */
    @GET
    @Path("query")
    public List<ConfigurationItemId> query(@QueryParam("type") Type type, @QueryParam("parent") String parent,
                                           @QueryParam("ancestor") String ancestor, @QueryParam("namePattern") String namePattern,
                                           @QueryParam("lastModifiedBefore") Date lastModifiedBefore,
                                           @QueryParam("lastModifiedAfter") Date lastModifiedAfter,
                                           @QueryParam("page") long page, @QueryParam("resultsPerPage") Long resultsPerPage) {
        return repositoryService.list(new SearchParameters().setType(type).setParent(parent).setAncestor(ancestor).setName(namePattern)
                .setLastModifiedBefore(lastModifiedBefore).setLastModifiedAfter(lastModifiedAfter)
                .setPage(page).setResultsPerPage(resultsPerPage == null ? -1 : resultsPerPage));
    }
}
