package com.torrotro.xlrelease.domain;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

/**
 * Asks for the welcome releases of a user whose profile was saved.
 */
public class StartWelcomeReleaseEvent implements XLReleaseEvent {

    private final String username;

    public StartWelcomeReleaseEvent(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
