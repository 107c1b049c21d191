/*
 * Decides, as a Spring Security voter, whether an authenticated caller may log in, and on success
 * rewrites the current authentication. Runner tokens are granted at once. Admin usernames are
 * granted and their activity is recorded under the fixed id "admin". Other users need a stored
 * profile that allows login. A profile-based grant records activity under the profile's canonical
 * id and puts a new token carrying the "authenticated-user" authority into the security context.
 * Votes are only granted or denied, never abstain.
 */
package com.torrotro.deployit.plumbing.authentication;

import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.security.authentication.RunnerAuthenticationToken;
import com.torrotro.xlrelease.service.UserLastActiveActorService;
import com.torrotro.xlrelease.service.UserProfilesService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.user.OAuth2User;

public class LoginPermissionVoter implements AccessDecisionVoter<Object> {

    private static final Logger logger = LoggerFactory.getLogger(LoginPermissionVoter.class);

    private final UserProfilesService userProfileService;

    private final UserLastActiveActorService userLastActiveActorService;

    public LoginPermissionVoter(UserProfilesService userProfileService, UserLastActiveActorService userLastActiveActorService) {
        this.userProfileService = userProfileService;
        this.userLastActiveActorService = userLastActiveActorService;
    }

    @Override
    public boolean supports(ConfigAttribute attribute) {
        // Returning true for every attribute means this voter takes part in every access decision.
        return true;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return true;
    }

    @Override
    public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
        final String username = authentication.getName();
        logger.debug("Checking login permission for [{}]", username);

        // Runner tokens skip the profile lookup, the last-active update and the token rewrite.
        if (authentication instanceof RunnerAuthenticationToken) {
            return ACCESS_GRANTED;
        }

        // Admins are granted before any profile lookup, so they need no profile and keep their
        // original authentication unchanged.
        if (XLReleasePermissions.isAdmin(username)) {
            userLastActiveActorService.updateLastActive("admin");
            return ACCESS_GRANTED;
        }

        final UserProfile userProfile = userProfileService.findByUsername(username);
        // A missing profile (null) and a profile that forbids login both fall through to a denial.
        if (userProfile != null && userProfile.isLoginAllowed()) {
            logger.debug("User [{}] is authorized for login", username);
            onAccessGranted(authentication, userProfile);
            return ACCESS_GRANTED;
        }

        logger.error("User [{}] is not authorized for login", username);
        return ACCESS_DENIED;
    }

    private void onAccessGranted(Authentication authentication, UserProfile userProfile) {

        // Activity is recorded before the security context is changed.
        userLastActiveActorService.updateLastActive(userProfile.getCanonicalId());

        final Object details = authentication.getDetails();
        // The profile's name becomes the principal of the username/password token, replacing the
        // name the caller authenticated with.
        final String realUserName = userProfile.getName();

        // Add the authenticated-user authority if it is missing
        final Collection<? extends GrantedAuthority> oldAuthorities = authentication.getAuthorities();
        // SimpleGrantedAuthority compares by its authority string, so contains() finds an existing
        // "authenticated-user" entry.
        final SimpleGrantedAuthority authenticatedUserAuthority = new SimpleGrantedAuthority("authenticated-user");
        Collection<? extends GrantedAuthority> newAuthorities = oldAuthorities;
        if (!oldAuthorities.contains(authenticatedUserAuthority)) {
            // The HashSet drops duplicate authorities and does not keep their original order.
            Collection<GrantedAuthority> modifiableAuthorities = new HashSet<>();
            modifiableAuthorities.add(authenticatedUserAuthority);
            modifiableAuthorities.addAll(oldAuthorities);
            newAuthorities = Collections.unmodifiableCollection(modifiableAuthorities);
        }

        // OAuth2 tokens keep their principal and client registration id, but the original details
        // are not carried over.
        if (authentication instanceof OAuth2AuthenticationToken) {
            OAuth2AuthenticationToken oldToken = (OAuth2AuthenticationToken) authentication;
            final OAuth2AuthenticationToken newOAuthToken = new OAuth2AuthenticationToken(
                (OAuth2User) oldToken.getPrincipal(),
                newAuthorities, oldToken.getAuthorizedClientRegistrationId());
            SecurityContextHolder.getContext().setAuthentication(newOAuthToken);
        } else {
            // Any other token type is replaced by a username/password token that is built with
            // authorities, which marks it as authenticated. The original details are copied onto
            // it.
            final UsernamePasswordAuthenticationToken newAuthToken = new UsernamePasswordAuthenticationToken(
                realUserName, authentication.getCredentials(), newAuthorities);
            newAuthToken.setDetails(details);
            SecurityContextHolder.getContext().setAuthentication(newAuthToken);
        }
    }

}
