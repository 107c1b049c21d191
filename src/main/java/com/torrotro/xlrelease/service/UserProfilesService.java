/*
 * Keeps user profiles behind an in-memory cache keyed by the lowercased username, which loads from
 * the UserProfiles repository and also remembers when no profile exists. Every write first
 * validates the format fields and may turn off login against the license's user limit. It then
 * persists the profile and drops its cache entry, so the next lookup reloads from the repository.
 * save also publishes a StartWelcomeReleaseEvent, while the update methods instead disconnect the
 * sessions of users left without login. discover and ensureCreated build a missing profile from
 * the user data provider and store it through save.
 */
package com.torrotro.xlrelease.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.domain.StartWelcomeReleaseEvent;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.UserProfiles;
import com.torrotro.xlrelease.security.SessionService;
import com.torrotro.xlrelease.userdata.UserData;
import com.torrotro.xlrelease.userdata.UserDataProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.torrotro.deployit.booter.local.utils.Strings.isBlank;
import static com.torrotro.deployit.checks.Checks.checkArgument;

@Service
public class UserProfilesService {
    /**
     * validate accepts a blank date or time format, or exactly one of these strings; for example
     * "MM/dd/yyyy" is rejected.
     */
    public static final List<String> ACCEPTED_DATE_FORMATS = Arrays.asList("M/d/yy", "dd/MM/yy", "yy/MM/dd");
    public static final List<String> ACCEPTED_TIME_FORMATS = Arrays.asList("HH:mm", "h:mm a");
    /**
     * The first day of week must be null or one of these three values.
     */
    public static final List<Integer> ACCEPTED_FIRST_DAY_OF_WEEK_FORMATS = Arrays.asList(-1, 0, 1);

    private UserDataProvider userDataProvider;
    private UserProfiles userProfiles;
    private LicenseService licenseService;

    private SessionService sessionService;
    private XLReleaseEventBus eventBus;

    /**
     * Absence is cached as Optional.absent(), so a missing user is not reloaded on every lookup;
     * when several stored profiles share a canonical id, the first one returned is used, and at
     * most 10000 ids are held.
     */
    private LoadingCache<String, Optional<UserProfile>> userProfilesCache = CacheBuilder.newBuilder().maximumSize(10000).build(
            new CacheLoader<String, Optional<UserProfile>>() {
                @Override
                public Optional<UserProfile> load(String canonicalId) throws Exception {
                    List<UserProfile> profiles = userProfiles.findByCanonicalId(canonicalId);
                    if (profiles.size() > 0)
                        return Optional.of(profiles.get(0));
                    else
                        return Optional.absent();
                }
            }
    );

    @Autowired
    public UserProfilesService(UserDataProvider userDataProvider, UserProfiles userProfiles,
                               LicenseService licenseService, SessionService sessionService, XLReleaseEventBus eventBus) {
        this.userDataProvider = userDataProvider;
        this.userProfiles = userProfiles;
        this.licenseService = licenseService;
        this.sessionService = sessionService;
        this.eventBus = eventBus;
    }

    public UserProfile findByUsername(String username) {
        try {
            // "Bob" and "bob" share the cache entry "bob"; orNull turns a cached absence into
            // null, and a loader failure arrives wrapped in the checked ExecutionException, which
            // propagate rethrows unchecked.
            return userProfilesCache.get(toCanonicalId(username)).orNull();
        } catch (ExecutionException e) {
            throw Throwables.propagate(e);
        }
    }

    public List<UserProfile> findAll() {
        // Reads the repository directly, bypassing the cache.
        return userProfiles.findAll();
    }

    public List<UserProfile> searchUserProfiles(String email, String fullName, Boolean loginAllowed, Long page, Long resultsPerPage) {
        return userProfiles.search(email, fullName, loginAllowed, page, resultsPerPage);
    }

    public boolean exists(String username) {
        // Goes through the cache, so it is accurate only because every write path here invalidates
        // the affected entry.
        return findByUsername(username) != null;
    }

    /**
     * Look up the profile for the specified username, and if it exists, return it.
     * Otherwise, if the user data provider knows the user, create and persist a profile for it;
     * if not, return null.
     */
    public UserProfile discover(String username) {
        return getOrCreate(username, false);
    }

    /**
     * Look up the profile for the specified username, and return it, or create it and persist it.
     */
    public void ensureCreated(String username) {
        getOrCreate(username, true);
    }

    /**
     * When the profile exists it is read twice, but the second read is a cache hit; the user data
     * provider is only asked on a miss.
     */
    private UserProfile getOrCreate(String username, boolean createIfNotFound) {
        if (exists(username)) {
            return findByUsername(username);
        } else {
            UserData userData = userDataProvider.getUserData(username);
            // With createIfNotFound a profile is stored even when the provider does not know the
            // user, using whatever email and full name the provider's result carries.
            if (userData.isFound() || createIfNotFound) {
                UserProfile profile = new UserProfile(UserProfiles.buildId(username), userData.getEmail(), userData.getFullName(), true);
                // Going through save means the new profile is validated, may lose login under the
                // license limit, and triggers the welcome event.
                save(profile);

                return profile;
            } else {
                return null;
            }
        }
    }

    /**
     * Validation and the license check run before the write, so an invalid profile is never stored
     * and the stored login flag already respects the limit; the cache entry is dropped only after
     * the write, so a reload sees the new data.
     */
    public void save(UserProfile profile) {
        validate(profile);
        revokeLoginAllowedAccordingTo(profile, licenseService.getLicense());
        userProfiles.createOrUpdate(profile);
        userProfilesCache.invalidate(profile.getCanonicalId());

        // Published on every save, whether the profile is new or already stored.
        eventBus.publish(new StartWelcomeReleaseEvent(profile.getName()));
    }

    public void update(UserProfile profile) {
        validate(profile);
        revokeLoginAllowedAccordingTo(profile, licenseService.getLicense());
        userProfiles.createOrUpdate(profile);
        userProfilesCache.invalidate(profile.getCanonicalId());
        // Also true when the license check just revoked login, so that user's sessions end at
        // once.
        if (!profile.isLoginAllowed()) {
            sessionService.disconnect(profile.getName());
        }
    }

    public void update(UserProfile... profiles) {
        // Every profile is validated and license-checked before anything is written, so one
        // invalid profile fails the whole batch with nothing stored.
        for (UserProfile userProfile : profiles) {
            validate(userProfile);
            // The count of login-allowed users comes from the stored profiles, so earlier profiles
            // in the same batch are not yet counted.
            revokeLoginAllowedAccordingTo(userProfile, licenseService.getLicense());
        }

        userProfiles.update(profiles);

        for (UserProfile userProfile : profiles) {
            userProfilesCache.invalidate(userProfile.getCanonicalId());
            if (!userProfile.isLoginAllowed()) {
                sessionService.disconnect(userProfile.getName());
            }
        }
    }

    public void validate(UserProfile profile){
        checkArgument(isBlank(profile.getDateFormat()) || ACCEPTED_DATE_FORMATS.contains(profile.getDateFormat()),
                "Date format '%s' is not supported", profile.getDateFormat());
        checkArgument(isBlank(profile.getTimeFormat()) || ACCEPTED_TIME_FORMATS.contains(profile.getTimeFormat()),
                "Time format '%s' is not supported", profile.getTimeFormat());
        checkArgument(profile.getFirstDayOfWeek() == null || ACCEPTED_FIRST_DAY_OF_WEEK_FORMATS.contains(profile.getFirstDayOfWeek()),
                "Week start value '%s' is not supported", profile.getFirstDayOfWeek());
    }

    @VisibleForTesting
    void revokeLoginAllowedAccordingTo(UserProfile profile, License license) {
        if (!profile.isLoginAllowed()) {
            return;
        }

        String maxNumberOfUsers = license.getStringValue(LicenseProperty.MAX_NUMBER_OF_USERS);

        if (maxNumberOfUsers == null) {
            return;
        }

        // Example: with a limit of "5" and 5 stored users allowed to log in, login is revoked;
        // with 4 it stays. A stored profile that is already allowed counts toward the 5, and a
        // non-numeric limit makes parseInt throw.
        if (Integer.parseInt(maxNumberOfUsers) <= userProfiles.countUserWithLoginAllowed()) {
            profile.setLoginAllowed(false);
        }
    }

    public void delete(String username) {
        // The repository key comes from buildId, while the cache key is the lowercased username.
        String id = UserProfiles.buildId(username);
        userProfiles.delete(id);
        userProfilesCache.invalidate(toCanonicalId(username));
    }

    public void clearCache() {
        // All later lookups reload from the repository.
        userProfilesCache.invalidateAll();
    }

    private String toCanonicalId(String username) {
        return username.toLowerCase();
    }

}
