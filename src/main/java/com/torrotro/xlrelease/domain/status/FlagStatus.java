/*
 * The levels a flag on a task can take, from OK to at risk.
 */
package com.torrotro.xlrelease.domain.status;

public enum FlagStatus {
    OK, ATTENTION_NEEDED, AT_RISK
}
