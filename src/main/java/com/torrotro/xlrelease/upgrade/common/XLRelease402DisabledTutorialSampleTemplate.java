/*
 * Version 4.0.2 upgrade step that clears the tutorial flag on the two sample release templates,
 * skipping either template that is not present in the repository.
 */
package com.torrotro.xlrelease.upgrade.common;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlrelease.domain.Release;

import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import static com.torrotro.xlrelease.upgrade.Components.XL_RELEASE_COMPONENT;
import static java.util.stream.Collectors.toList;

public class XLRelease402DisabledTutorialSampleTemplate extends Upgrade {
    private static final Logger logger = LoggerFactory.getLogger(XLRelease402DisabledTutorialSampleTemplate.class);

    private static final String VERSION = "4.0.2";

    /**
     * Repository ids of the two sample templates; both are checked with exists before being read,
     * so a missing one is not an error.
     */
    private static final String SAMPLE_ID = "Applications/ReleaseTemplate_sample";

    private static final String SAMPLE_WITH_DEPLOY_IT_ID = "Applications/ReleaseTemplate_sample_with_Deployit";

    private RepositoryService repositoryService;

    @Autowired
    public XLRelease402DisabledTutorialSampleTemplate(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public boolean doUpgrade() throws UpgradeException {
        logger.info("*** Starting {} {} upgrade -- Remove tutorial property on the sample templates ***", "XL Release", VERSION);

        // The templates that are still there (an administrator may have deleted one) are read before
        // either is changed, and each is then written with its own update call.
        List<Release> samples = Stream.of(SAMPLE_ID, SAMPLE_WITH_DEPLOY_IT_ID)
                .filter(repositoryService::exists)
                .map(id -> repositoryService.<Release>read(id))
                .collect(toList());

        for (Release sample : samples) {
            // Set regardless of the current value, so running this step again leaves the same
            // result.
            sample.setTutorial(false);
            repositoryService.update(sample);
        }

        logger.info("*** Done {} {} upgrade -- Remove tutorial property on the sample templates ***", "XL Release", VERSION);
        // Success is reported unconditionally once the updates return.
        return true;
    }

    @Override
    public Version upgradeVersion() {
        // Ties this step to version 4.0.2 of the XL Release component.
        return Version.valueOf(XL_RELEASE_COMPONENT, VERSION);
    }
}
