package com.torrotro.xlrelease.api.v1;

/**
 * The public API of the activity logs.
 */
public interface ActivityLogsApi {
}
