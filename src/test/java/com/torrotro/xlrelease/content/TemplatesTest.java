/*
 * Boots the server on a fresh repository, saves user profiles and waits for the releases that
 * saving them starts. An ordinary profile is expected to start one welcome release titled with the
 * full name. An admin profile is expected to start a configure release as well. Releases are
 * looked up by owner and counted only while they are in progress.
 */
package com.torrotro.xlrelease.content;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.xlrelease.booter.XlrBooter;
import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.service.UserProfilesService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TemplatesTest {

    private static List<String> runningReleases(RepositoryService repository, String owner) {
        // Keeps the in-progress releases of one owner and sorts their titles, so the assertions
        // can rely on a fixed order.
        List<Release> releases = repository.listEntities(new SearchParameters().setType(Type.valueOf(Release.class)).addProperty("owner", owner));
        return releases.stream().filter(r -> r.getStatus() == ReleaseStatus.IN_PROGRESS).map(Release::getTitle).sorted().collect(Collectors.toList());
    }

    private static List<String> awaitRunningReleases(RepositoryService repository, String owner, int count) throws InterruptedException {
        // Polls at most 100 times with 100 ms pauses, about ten seconds, and stops once enough
        // releases are running. It then returns the current list, so a timeout shows up as a
        // failed assertion rather than an exception.
        for (int i = 0; i < 100 && runningReleases(repository, owner).size() < count; i++) {
            Thread.sleep(100);
        }
        return runningReleases(repository, owner);
    }

    @Test
    void aSavedProfileStartsTheWelcomeReleaseAndForAnAdminAlsoTheConfigureRelease() throws Exception {
        // Removing the stored repository before boot keeps profiles and releases from earlier runs
        // out of the counts.
        new java.io.File(com.torrotro.xlrelease.config.XlrConfig.getInstance().repository().workDir(), "repository.json").delete();
        ConfigurableApplicationContext context = XlrBooter.start();
        try {
            UserProfilesService profiles = context.getBean(UserProfilesService.class);
            RepositoryService repository = context.getBean(RepositoryService.class);
            profiles.save(new UserProfile("Configuration/Users/bob", "bob@localhost", "Bob Jones", true));
            assertEquals(List.of("Welcome Bob Jones"), awaitRunningReleases(repository, "bob", 1));
            profiles.save(new UserProfile("Configuration/Users/admin", "admin@localhost", "Administrator", true));
            // Sorting puts "Configure …" before "Welcome Administrator", so index 0 must be the
            // configure release and index 1 the welcome one.
            List<String> adminReleases = awaitRunningReleases(repository, "admin", 2);
            assertEquals(2, adminReleases.size());
            assertTrue(adminReleases.get(0).startsWith("Configure "), adminReleases.get(0));
            assertEquals("Welcome Administrator", adminReleases.get(1));
        } finally {
            // The server is stopped even when an assertion fails.
            XlrBooter.stop();
        }
    }
}
