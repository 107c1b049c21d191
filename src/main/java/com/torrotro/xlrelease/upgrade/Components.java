package com.torrotro.xlrelease.upgrade;

/**
 * Names of the components whose stored data the upgrades bring up to date.
 */
public final class Components {

    public static final String XL_RELEASE_COMPONENT = "release-server";

    private Components() {
    }
}
