package com.torrotro.xlrelease.api.v1;

/**
 * The public API of the triggers.
 */
public interface TriggersApi {
}
