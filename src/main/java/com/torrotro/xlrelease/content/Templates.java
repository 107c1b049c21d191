/*
 * Starts welcome releases for a user when a StartWelcomeReleaseEvent arrives on the event bus. The
 * bean registers with the bus after construction and deregisters before destruction. The handler
 * passes the work to the scheduler. For a fixed template path, that work builds a release form
 * with the user as owner and a ${user} variable, creates the release from the template and starts
 * it. Admin users also get a second release from a configuration template. A template that is not
 * in the repository is logged and skipped instead of raising an error.
 */
package com.torrotro.xlrelease.content;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.StartWelcomeReleaseEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.Releases;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.ReleaseEditor;
import com.torrotro.xlrelease.service.UserInfoResolver;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.ReleaseForm;
import com.torrotro.xlrelease.views.UserView;
import com.torrotro.xlrelease.views.VariableView;

import com.torrotro.xlrelease.events.Subscribe;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Templates {
    private static final Logger logger = LoggerFactory.getLogger(Templates.class);

    private final Releases releases;
    private final ReleaseActorService releaseActorService;
    private final ReleaseEditor releaseEditor;
    private final UserInfoResolver userInfoResolver;
    private final XLReleaseEventBus eventBus;
    private final Scheduler scheduler;


    @Autowired
    public Templates(Releases releases, ReleaseActorService releaseActorService, ReleaseEditor releaseEditor, UserInfoResolver userInfoResolver, XLReleaseEventBus eventBus, Scheduler scheduler) {
        this.releases = releases;
        this.releaseActorService = releaseActorService;
        this.releaseEditor = releaseEditor;
        this.userInfoResolver = userInfoResolver;
        this.eventBus = eventBus;
        this.scheduler = scheduler;
    }

    /**
     * Called only while this bean is registered on the event bus, which postConstruct does.
     */
    @Subscribe
    public void startWelcomeReleaseAsync(StartWelcomeReleaseEvent startWelcomeReleaseEvent) {
        // Release creation is handed to the scheduler so the event handler returns without waiting
        // for it.
        scheduler.execute(() -> startWelcomeRelease(startWelcomeReleaseEvent.getUsername()));
    }

    /**
     * The welcome release is always tried first, and the configure release only for admins. Each
     * call checks its own template, so a missing welcome template does not stop the configure
     * release.
     */
    private void startWelcomeRelease(String username) {
        String fullNameOrUsername = userInfoResolver.getFullNameOrUsernameOf(username);
        startRelease(username, "Applications/FolderSamplesAndTutorials/ReleaseTemplate_welcome", "Welcome " + fullNameOrUsername);

        if (XLReleasePermissions.isAdmin(username)) {
            startRelease(username, "Applications/FolderSamplesAndTutorials/ReleaseTemplate_configure", "Configure XL Release");
        }
    }

    /**
     * The existence check comes before any form is built, so a missing template returns quietly
     * with nothing created.
     */
    private void startRelease(String username, String templateId, String title) {
        if (!releases.exists(templateId)) {
            logger.info("Skipping creation of welcome release because template {} is not in the repository", templateId);
            return;
        }

        ReleaseForm releaseData = new ReleaseForm();
        releaseData.setOwner(new UserView(username, getFullname(username)));
        // Only hour and minute are set, so seconds and milliseconds keep the current time in the
        // JVM's default zone. The start is 17:00 today, so when this runs after 17:00 the start
        // lies earlier the same day. The due date is 17:00 seven days later.
        releaseData.setScheduledStartDate(new DateTime().withHourOfDay(17).withMinuteOfHour(0).toDate());
        releaseData.setDueDate(new DateTime().plusDays(7).withHourOfDay(17).withMinuteOfHour(0).toDate());
        releaseData.setTitle(title);
        releaseData.setVariables(Lists.newArrayList(new VariableView("${user}", username)));

        // The template has just been checked to exist; its tags are copied onto the new release.
        Release sourceTemplate = releases.findById(templateId);
        releaseData.setTags(sourceTemplate.getTags());

        Release welcomeRelease = releaseEditor.createFromTemplate(templateId, releaseData.toRelease());

        // The release is started as User.AUTHENTICATED_USER, not as the named user.
        releaseActorService.startRelease(welcomeRelease.getId(), User.AUTHENTICATED_USER);
    }

    /**
     * Returns null when the username is null or contains variables, so the resolver is never asked
     * for such names; the owner view may then carry a null full name.
     */
    private String getFullname(String username) {
        String fullName = null;
        if (username != null && !VariableHelper.containsVariables(username)) {
            fullName = userInfoResolver.getFullNameOf(username);
        }
        return fullName;
    }

    @PostConstruct
    public void postConstruct() {
        eventBus.register(this);
    }

    @PreDestroy
    public void preDestroy() {
        eventBus.deregister(this);
    }
}
