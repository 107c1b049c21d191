/*
 * Version 4.0.9 upgrade step that lists every stored UserProfile entity, sets login allowed to
 * true on each, and writes each profile back with its own update call.
 */
package com.torrotro.xlrelease.upgrade.common;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlrelease.configuration.UserProfile;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import static com.torrotro.xlrelease.upgrade.Components.XL_RELEASE_COMPONENT;

public class XLRelease409SetLoginAllowedToTrue extends Upgrade {
    private static final Logger logger = LoggerFactory.getLogger(XLRelease409SetLoginAllowedToTrue.class);

    private static final String VERSION = "4.0.9";

    private RepositoryService repositoryService;

    @Autowired
    public XLRelease409SetLoginAllowedToTrue(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public boolean doUpgrade() throws UpgradeException {
        logger.info("*** Starting {} {} upgrade -- Set login allowed to true in all user profiles ***", "XL Release", VERSION);

        // The query filters on type only, so every stored user profile is returned.
        SearchParameters query = new SearchParameters().setType(Type.valueOf(UserProfile.class));
        List<UserProfile> profiles = repositoryService.listEntities(query);

        for (UserProfile profile : profiles) {
            // Written straight through the repository, so the license user limit that
            // UserProfilesService applies on its writes is not checked here, and that service's
            // cache is not invalidated.
            profile.setLoginAllowed(true);
            repositoryService.update(profile);
        }

        logger.info("*** Done {} {} upgrade -- Set login allowed to true in all user profiles ***", "XL Release", VERSION);
        return true;
    }

    @Override
    public Version upgradeVersion() {
        // Ties this step to version 4.0.9 of the XL Release component.
        return Version.valueOf(XL_RELEASE_COMPONENT, VERSION);
    }
}
