package com.torrotro.xlrelease.api.v1;

/**
 * The public API of the releases.
 */
public interface ReleaseApi {
}
