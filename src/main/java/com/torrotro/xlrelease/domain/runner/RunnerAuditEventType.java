package com.torrotro.xlrelease.domain.runner;

/**
 * What happened to a remote runner, as its audit records it.
 */
public enum RunnerAuditEventType {
    CREATE, UPDATE, DELETE
}
