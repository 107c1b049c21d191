/*
 * Repository facade for user profile configuration items. Finder methods build SearchParameters
 * typed to UserProfile and pass them to RepositoryService.listEntities, while create, update and
 * delete calls go straight to the same service. Counting users who may log in is handed to the
 * injected UserCountStrategy, so this class holds no state beyond its two collaborators.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.xlrelease.configuration.UserProfile;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import static com.torrotro.deployit.plugin.api.reflect.Type.valueOf;

@Repository
public class UserProfiles {
    /**
     * Base path for user profile ids under the configuration root; buildId appends "/" and the
     * username, so username u yields ROOT + "/u".
     */
    public static final String ROOT = Metadata.ConfigurationItemRoot.CONFIGURATION.getRootNodeName() + "/Users";

    private UserCountStrategy userCountStrategy;
    private RepositoryService repositoryService;

    @Autowired
    public UserProfiles(RepositoryService repositoryService, UserCountStrategy userCountStrategy) {
        this.repositoryService = repositoryService;
        this.userCountStrategy = userCountStrategy;
    }

    public List<UserProfile> findByCanonicalId(String canonicalId) {
        // The match is on the canonicalId property and the result is a list, so zero or several
        // profiles can come back.
        SearchParameters query = new SearchParameters().setType(valueOf(UserProfile.class)).addProperty("canonicalId", canonicalId);
        return repositoryService.listEntities(query);
    }

    public List<UserProfile> findAll() {
        SearchParameters query = new SearchParameters().setType(valueOf(UserProfile.class));
        return repositoryService.listEntities(query);
    }

    public void createOrUpdate(UserProfile userProfile) {
        repositoryService.createOrUpdate(userProfile);
    }

    /**
     * Takes any number of profiles and forwards the whole array in a single update call.
     */
    public void update(UserProfile... userProfile) {
        repositoryService.update(userProfile);
    }

    public void delete(String ciId) {
        repositoryService.delete(ciId);
    }

    public static String buildId(String username) {
        return ROOT + "/" + username;
    }

    public int countUserWithLoginAllowed() {
        return userCountStrategy.countUserWithLoginAllowed();
    }

    /**
     * Each filter argument that is null is left out of the query, so with all three null only the
     * type and the paging values restrict the result; page and resultsPerPage are set on the query
     * unchanged.
     */
    public List<UserProfile> search(String email, String fullName, Boolean loginAllowed, Long page, Long resultsPerPage) {
        SearchParameters query = new SearchParameters().setType(valueOf(UserProfile.class)).setPage(page).setResultsPerPage(resultsPerPage);

        if (email != null) {
            query.addProperty("email", email);
        }
        if (fullName != null) {
            query.addProperty("fullName", fullName);
        }

        if (loginAllowed != null) {
            // The Boolean is added in its string form, "true" or "false", like the other property
            // values, which are strings.
            query.addProperty("loginAllowed", loginAllowed.toString());
        }

        return repositoryService.listEntities(query);
    }


}
