package com.torrotro.xlrelease.api.v1;

/**
 * The public API of the AI tiles, offered when the server has them.
 */
public interface AITileApi {
}
