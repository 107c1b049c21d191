package com.torrotro.xlrelease.osgi.api.configuration;

import java.util.Optional;

/**
 * The outcome of a connection test: whether it succeeded, the message for the user and the
 * failure behind it, if any.
 */
public record ConnectionTestResult(boolean successful, String message, Optional<Throwable> exception) {

    public static ConnectionTestResult success(String message) {
        return new ConnectionTestResult(true, message, Optional.empty());
    }

    public static ConnectionTestResult failure(String message, Throwable exception) {
        return new ConnectionTestResult(false, message, Optional.ofNullable(exception));
    }
}
