package com.torrotro.xlrelease.api.v1;

/**
 * The public API of the phases.
 */
public interface PhaseApi {
}
