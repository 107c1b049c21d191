/*
 * Names the sort keys by which release lists can be ordered.
 */
package com.torrotro.xlrelease.views;

public enum ReleaseOrderMode {
    risk,
    start_date,
    end_date,
    title;
}
