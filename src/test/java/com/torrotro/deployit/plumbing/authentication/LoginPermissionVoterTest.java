/*
 * Exercises LoginPermissionVoter with mocked profile and last-activity services, voting on one
 * authentication at a time. Runner and admin tokens are granted without a profile lookup. Users
 * are denied when they have no profile or their profile forbids login. A granted user's context is
 * replaced by a token named after the profile that carries the authenticated-user authority, and
 * an OAuth2 login keeps its token class and registration id.
 */
package com.torrotro.deployit.plumbing.authentication;

import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.security.authentication.RunnerAuthenticationToken;
import com.torrotro.xlrelease.service.UserLastActiveActorService;
import com.torrotro.xlrelease.service.UserProfilesService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;
import static org.springframework.security.access.AccessDecisionVoter.ACCESS_DENIED;
import static org.springframework.security.access.AccessDecisionVoter.ACCESS_GRANTED;

class LoginPermissionVoterTest {

    /**
     * Unstubbed findByUsername returns null by Mockito's default, which is how these tests model a
     * user without a profile.
     */
    private final UserProfilesService profiles = mock(UserProfilesService.class);
    private final UserLastActiveActorService lastActive = mock(UserLastActiveActorService.class);
    private final LoginPermissionVoter voter = new LoginPermissionVoter(profiles, lastActive);

    @AfterEach
    void clearContext() {
        // The voter writes a new authentication into the thread-bound context, so it is cleared
        // after each test.
        SecurityContextHolder.clearContext();
    }

    private static UserProfile profile(String username, boolean loginAllowed) {
        // Only the id and the login flag matter here; the id ends in the user name a granted user
        // is expected to take on.
        return new UserProfile("Configuration/Users/" + username, null, null, loginAllowed);
    }

    private int vote(Authentication authentication) {
        // The tested cases depend only on the authentication, so the secured object is null and
        // the attribute list empty.
        return voter.vote(authentication, null, List.of());
    }

    @Test
    void runnersAndAdminsAreGrantedWithoutAProfile() {
        assertEquals(ACCESS_GRANTED, vote(new RunnerAuthenticationToken("runner")));
        // A runner is granted before any service is called, not even the last-active update.
        verifyNoInteractions(profiles, lastActive);
        assertEquals(ACCESS_GRANTED, vote(new UsernamePasswordAuthenticationToken("admin", "x", List.of())));
        // The admin skips the profile lookup but still has its last activity recorded.
        verify(lastActive).updateLastActive("admin");
        verifyNoInteractions(profiles);
    }

    @Test
    void aUserWithoutAProfileOrWithLoginRevokedIsDenied() {
        when(profiles.findByUsername("bob")).thenReturn(profile("bob", false));
        assertEquals(ACCESS_DENIED, vote(new UsernamePasswordAuthenticationToken("bob", "x", List.of())));
        // carol has no stubbed profile, so this is the no-profile case, and neither denial records
        // activity.
        assertEquals(ACCESS_DENIED, vote(new UsernamePasswordAuthenticationToken("carol", "x", List.of())));
        verifyNoInteractions(lastActive);
    }

    @Test
    void aGrantedUserIsReplacedByItsProfileNameWithTheAuthenticatedUserAuthority() {
        when(profiles.findByUsername("Bob")).thenReturn(profile("bob", true));
        // The login name Bob resolves to profile bob. Afterwards the context holds a token named
        // bob with ROLE_USER plus authenticated-user, two authorities in all, and activity is
        // recorded under bob.
        assertEquals(ACCESS_GRANTED, vote(new UsernamePasswordAuthenticationToken("Bob", "x", List.of(new SimpleGrantedAuthority("ROLE_USER")))));
        Authentication current = SecurityContextHolder.getContext().getAuthentication();
        assertEquals("bob", current.getName());
        assertEquals(2, current.getAuthorities().size());
        assertTrue(current.getAuthorities().contains(new SimpleGrantedAuthority("authenticated-user")));
        verify(lastActive).updateLastActive("bob");
    }

    @Test
    void anOAuth2LoginKeepsItsPrincipalAndRegistration() {
        when(profiles.findByUsername("dave")).thenReturn(profile("dave", true));
        DefaultOAuth2User user = new DefaultOAuth2User(List.of(new SimpleGrantedAuthority("ROLE_USER")), Map.of("name", "dave"), "name");
        // The replacement is still an OAuth2AuthenticationToken, keeps the github registration id
        // and gains authenticated-user.
        assertEquals(ACCESS_GRANTED, vote(new OAuth2AuthenticationToken(user, user.getAuthorities(), "github")));
        OAuth2AuthenticationToken current = assertInstanceOf(OAuth2AuthenticationToken.class, SecurityContextHolder.getContext().getAuthentication());
        assertEquals("github", current.getAuthorizedClientRegistrationId());
        assertTrue(current.getAuthorities().contains(new SimpleGrantedAuthority("authenticated-user")));
    }
}
