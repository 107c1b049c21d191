/*
 * Checks the upgrades of an older store. One test runs the 402 tutorial upgrade on a store in a
 * temporary folder. The other writes a store marked 4.0-beta-4 into the work directory, boots the
 * application so its upgrades run, and reads back the moved samples, a disabled trigger, a profile
 * allowed to log in and dates filled in on an aborted release. prepareOldStore has to run before
 * the boot, which reads the file it writes.
 */
package com.torrotro.xlrelease.upgrade.common;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.internal.FileRepositoryService;
import com.torrotro.deployit.server.upgrade.ComponentVersion;
import com.torrotro.xlrelease.booter.XlrBooter;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;

import java.io.File;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OldStoreUpgradesTest {

    private static final String FOLDER = "Applications/FolderSamplesAndTutorials/";
    /**
     * A fixed instant used as the aborted task's end date, which the upgrade is expected to copy
     * into the missing dates.
     */
    private static final Date ABORTED_AT = new Date(1_700_000_000_000L);

    private static Release sample(String id) {
        Release sample = new Release();
        sample.setId(id);
        sample.setStatus(ReleaseStatus.TEMPLATE);
        sample.setTutorial(true);
        return sample;
    }

    /**
     * The release, phase and task are all aborted, and only the task has an end date; no start
     * dates are set.
     */
    private static Release abortedRelease() {
        Release release = new Release();
        release.setId("Applications/Release1");
        release.setStatus(ReleaseStatus.ABORTED);
        Phase phase = new Phase();
        phase.setId("Applications/Release1/Phase1");
        phase.setStatus(PhaseStatus.ABORTED);
        release.addPhase(phase, 0);
        Task task = new Task();
        task.setId("Applications/Release1/Phase1/Task1");
        task.setStatus(TaskStatus.ABORTED);
        task.setEndDate(ABORTED_AT);
        phase.addTask(task, 0);
        return release;
    }

    /** A store at 4.0-beta-4 with the two samples as tutorials, one with an enabled trigger, a profile without login and an aborted release without dates. */
    private static void prepareOldStore() {
        // The file sits in the configured repository work directory, where the booted application
        // reads it.
        File file = new File(XlrConfig.getInstance().repository().workDir(), "repository.json");
        // Deletes any earlier store so the upgrade starts from exactly these items.
        file.delete();
        FileRepositoryService store = new FileRepositoryService(file);
        ComponentVersion version = new ComponentVersion();
        version.setId("Configuration/versions/release-server");
        // The stored version 4.0-beta-4 marks the store as old, so the upgrades run on boot.
        version.setVersion("4.0-beta-4");
        Release sample = sample("Applications/ReleaseTemplate_sample");
        ReleaseTrigger trigger = new ReleaseTrigger();
        trigger.setId(sample.getId() + "/Trigger1");
        trigger.setEnabled(true);
        sample.getReleaseTriggers().add(trigger);
        store.create(version, sample, sample("Applications/ReleaseTemplate_sample_with_Deployit"),
                new UserProfile("Configuration/Users/carol", null, null, false), abortedRelease());
    }

    @Test
    void the402UpgradeLeavesASampleThatWasDeleted(@TempDir File dir) throws Exception {
        FileRepositoryService store = new FileRepositoryService(new File(dir, "repository.json"));
        store.create(sample("Applications/ReleaseTemplate_sample"));
        // The upgrade still succeeds and clears the tutorial flag of the sample that is there.
        assertTrue(new XLRelease402DisabledTutorialSampleTemplate(store).doUpgrade());
        assertFalse(store.<Release>read("Applications/ReleaseTemplate_sample").isTutorial());
    }

    @Test
    void upgradesAStoreOlderThan402() {
        prepareOldStore();
        // Booting runs the upgrades on the prepared store. The finally block stops the application
        // even if an assertion fails.
        RepositoryService repository = XlrBooter.start().getBean(RepositoryService.class);
        try {
            // The samples are read from the folder they were moved into.
            Release sample = repository.read(FOLDER + "ReleaseTemplate_sample");
            assertFalse(sample.isTutorial());
            // The sample's trigger, enabled in the old store, is now disabled.
            assertFalse(sample.getReleaseTriggers().get(0).isEnabled());
            assertFalse(repository.<Release>read(FOLDER + "ReleaseTemplate_sample_with_Deployit").isTutorial());

            // carol now may log in.
            assertTrue(repository.<UserProfile>read("Configuration/Users/carol").isLoginAllowed());

            Release aborted = repository.read("Applications/Release1");
            Phase phase = aborted.getPhases().get(0);
            // The task's start date, and the phase's and release's start and end dates, all take
            // the task's end date.
            assertEquals(ABORTED_AT, phase.getTasks().get(0).getStartDate());
            assertEquals(ABORTED_AT, phase.getStartDate());
            assertEquals(ABORTED_AT, phase.getEndDate());
            assertEquals(ABORTED_AT, aborted.getStartDate());
            assertEquals(ABORTED_AT, aborted.getEndDate());
        } finally {
            XlrBooter.stop();
        }
    }
}
