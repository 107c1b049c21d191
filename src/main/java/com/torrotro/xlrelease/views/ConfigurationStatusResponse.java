/*
 * Carries a connection test outcome as a nullable Boolean flag and a message, both fixed at
 * construction and only read afterwards.
 */
package com.torrotro.xlrelease.views;

/**
 * The outcome of a configuration's connection test.
 */
public class ConfigurationStatusResponse {

    private final Boolean success;
    private final String message;

    public ConfigurationStatusResponse(Boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public Boolean getSuccess() { return success; }
    public String getMessage() { return message; }
}
