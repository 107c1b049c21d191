/*
 * Checks the user profile service on its own with mocked collaborators. It covers which date, time
 * and first-day-of-week settings validation accepts, and when a profile loses its login right
 * against a license's user limit.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;
import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.UserProfiles;
import com.torrotro.xlrelease.security.SessionService;
import com.torrotro.xlrelease.userdata.UserDataProvider;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class UserProfilesServiceTest {

    private final UserProfiles userProfiles = mock(UserProfiles.class);
    /**
     * Only the user profile repository mock is stubbed and used below; the others only fill the
     * constructor.
     */
    private final UserProfilesService service = new UserProfilesService(mock(UserDataProvider.class), userProfiles,
            null, mock(SessionService.class), mock(XLReleaseEventBus.class));

    private static UserProfile profile(boolean loginAllowed) {
        // A profile for bob with no other settings and the given login right.
        return new UserProfile("Configuration/Users/bob", null, null, loginAllowed);
    }

    @Test
    void acceptsBlankOrListedFormatsOnly() {
        UserProfile profile = profile(true);
        // A profile with no formats set is valid.
        assertDoesNotThrow(() -> service.validate(profile));
        profile.setDateFormat("dd/MM/yy");
        profile.setTimeFormat("h:mm a");
        // These date and time formats and -1 as first day of week are accepted together.
        profile.setFirstDayOfWeek(-1);
        assertDoesNotThrow(() -> service.validate(profile));
        // 2 as first day of week is rejected.
        profile.setFirstDayOfWeek(2);
        assertThrows(IllegalArgumentException.class, () -> service.validate(profile));
        profile.setFirstDayOfWeek(null);
        // Each rejection below changes one setting after clearing the previous bad one, so only
        // that setting causes the failure.
        profile.setTimeFormat("HH:mm:ss");
        assertThrows(IllegalArgumentException.class, () -> service.validate(profile));
        profile.setTimeFormat(null);
        profile.setDateFormat("yyyy-MM-dd");
        assertThrows(IllegalArgumentException.class, () -> service.validate(profile));
    }

    @Test
    void revokesLoginOnlyOnceTheLicencedNumberOfUsersIsReached() {
        // Five users already have login allowed.
        when(userProfiles.countUserWithLoginAllowed()).thenReturn(5);
        License fiveUsers = new License(Map.of(LicenseProperty.MAX_NUMBER_OF_USERS, "5"));
        License sixUsers = new License(Map.of(LicenseProperty.MAX_NUMBER_OF_USERS, "6"));
        License noLimit = new License(Map.of());

        UserProfile underTheLimit = profile(true);
        // 5 is below the limit of 6, so login stays.
        service.revokeLoginAllowedAccordingTo(underTheLimit, sixUsers);
        assertEquals(true, underTheLimit.isLoginAllowed());
        UserProfile withoutLimit = profile(true);
        // A license without a user limit leaves login as it is.
        service.revokeLoginAllowedAccordingTo(withoutLimit, noLimit);
        assertEquals(true, withoutLimit.isLoginAllowed());
        UserProfile atTheLimit = profile(true);
        // 5 has reached the limit of 5, so login is revoked.
        service.revokeLoginAllowedAccordingTo(atTheLimit, fiveUsers);
        assertEquals(false, atTheLimit.isLoginAllowed());
        // A non-numeric limit is not caught and surfaces as NumberFormatException.
        assertThrows(NumberFormatException.class, () -> service.revokeLoginAllowedAccordingTo(profile(true),
                new License(Map.of(LicenseProperty.MAX_NUMBER_OF_USERS, "many"))));
    }
}
