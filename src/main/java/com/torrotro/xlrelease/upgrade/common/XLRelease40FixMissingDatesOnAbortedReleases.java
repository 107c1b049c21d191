/*
 * Upgrade step tagged 4.0-beta-5 that queries releases whose status is ABORTED, repairs their
 * dates in memory, and records each modified item in one shared Changes set. Nothing is written
 * until all releases are processed; then every recorded item goes to the repository in a single
 * update call. A release with no usable abort end date is logged and its phases and release dates
 * are left unchanged.
 */
package com.torrotro.xlrelease.upgrade.common;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.torrotro.xlrelease.upgrade.Components.XL_RELEASE_COMPONENT;

/**
 * For aborted releases, fills in missing start dates of aborted tasks, phases and the release,
 * and sets the end dates of aborted phases and of the release to the end date
 * of the first aborted task of the release.
 */
@Component
public class XLRelease40FixMissingDatesOnAbortedReleases extends Upgrade {
    private static final Logger logger = LoggerFactory.getLogger(XLRelease40FixMissingDatesOnAbortedReleases.class);

    private static final String VERSION = "4.0-beta-5";

    private RepositoryService repositoryService;

    @Autowired
    public XLRelease40FixMissingDatesOnAbortedReleases(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    public boolean doUpgrade() throws UpgradeException {
        logger.info("*** Starting {} {} upgrade -- Fix missing dates on aborted releases ***", "XL Release", VERSION);

        SearchParameters query = new SearchParameters()
                .setType(Type.valueOf(Release.class))
                .addProperty("status", ReleaseStatus.ABORTED.name());
        List<Release> abortedReleases = repositoryService.listEntities(query);

        Changes changes = new Changes();
        for (Release release : abortedReleases) {
            upgradeRelease(release, changes);
        }

        // The single write for the whole step, covering tasks, phases and releases from all
        // aborted releases together.
        repositoryService.update(changes.toUpdatedItemsArray());

        logger.info("*** Done {} {} upgrade -- Fix missing dates on aborted releases ***", "XL Release", VERSION);
        return true;
    }

    private void upgradeRelease(Release release, Changes changes) {
        Date abortionEndDate = null;
        for (Task task : release.getAllTasks()) {
            if (task.isAborted()) {
                // The first non-null end date among aborted tasks wins: if the first aborted task
                // has no end date, a later one fills it. Example: an aborted task with no end date
                // followed by one ending at 10:00 gives 10:00.
                if (abortionEndDate == null) {
                    abortionEndDate = task.getEndDate();
                }
                // An aborted task without a start date gets its own end date as start date.
                setStartDateIfEmpty(changes, task, task.getEndDate());
            }
        }

        if (abortionEndDate == null) {
            logger.warn("Can't upgrade release '{}:{}', no abort end date found in any task.", release.getId(), release.getTitle());
            // Task start dates already set above remain in changes, so they are still written even
            // though this release is skipped.
            return;
        }

        for (Phase phase : release.getPhases()) {
            if (phase.isAborted()) {
                setStartDateIfEmpty(changes, phase, abortionEndDate);
                // The end date is always overwritten, while the start date is filled only when
                // missing; a phase that started at 9:00 keeps 9:00 and ends at the abort end date.
                phase.setEndDate(abortionEndDate);
                changes.update(phase);
            }
        }

        setStartDateIfEmpty(changes, release, abortionEndDate);
        // As for phases, the release's end date is replaced even if one was already set.
        release.setEndDate(abortionEndDate);
        changes.update(release);
    }

    private void setStartDateIfEmpty(Changes changes, PlanItem planItem, Date startDate) {
        if (!planItem.hasStartDate()) {
            planItem.setStartDate(startDate);
            // Only items whose start date was actually filled are recorded here; phases and the
            // release are recorded afterwards anyway because their end date always changes.
            changes.update(planItem);
        }
    }

    @Override
    public Version upgradeVersion() {
        // Ties this step to version 4.0-beta-5 of the XL Release component.
        return Version.valueOf(XL_RELEASE_COMPONENT, VERSION);
    }
}
