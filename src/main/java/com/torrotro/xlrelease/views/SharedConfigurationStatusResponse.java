package com.torrotro.xlrelease.views;

/**
 * The outcome of the connection test of a shared configuration, saying whether a test was found.
 */
public class SharedConfigurationStatusResponse extends ConfigurationStatusResponse {

    private final Boolean scriptFound;

    public SharedConfigurationStatusResponse(Boolean success, Boolean scriptFound, String message) {
        super(success, message);
        this.scriptFound = scriptFound;
    }

    public Boolean getScriptFound() { return scriptFound; }
}
