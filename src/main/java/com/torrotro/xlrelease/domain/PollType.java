package com.torrotro.xlrelease.domain;

/**
 * How a trigger polls: on a cron expression, or every so many seconds.
 */
public enum PollType {
    CRON, REPEAT
}
