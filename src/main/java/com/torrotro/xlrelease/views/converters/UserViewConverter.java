package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.views.UserView;

import org.springframework.stereotype.Component;

/**
 * Turns user names into user views. The server keeps no full names of users yet, so a view carries
 * the name alone.
 */
@Component
public class UserViewConverter {

    public UserView toUserView(String username) {
        return new UserView(username, null);
    }
}
