package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.service.UserInfoResolver;
import com.torrotro.xlrelease.views.UserView;

import org.springframework.stereotype.Component;

/**
 * Turns user names into user views, with the full name of the user's profile.
 */
@Component
public class UserViewConverter {

    private final UserInfoResolver userInfoResolver;

    public UserViewConverter(UserInfoResolver userInfoResolver) {
        this.userInfoResolver = userInfoResolver;
    }

    public UserView toUserView(String username) {
        return new UserView(username, userInfoResolver.getFullNameOf(username));
    }
}
