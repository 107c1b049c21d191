package com.torrotro.xlrelease.api.v1;

/**
 * The public API of the metadata of the server.
 */
public interface MetadataApi {
}
