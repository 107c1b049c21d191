package com.torrotro.xlrelease.repository;

/**
 * Which version of the phases a restart plans again: as they are now, or as they were planned (their
 * tasks' backups).
 */
public enum PhaseVersion {
    LATEST, ORIGINAL
}
