package com.torrotro.xlrelease.api.v1;

/**
 * The public API of the natural-language queries, offered when the server has them.
 */
public interface Nl2SqlApi {
}
