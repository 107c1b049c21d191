/*
 * Stand-in for the platform's licence properties, which cannot be had.
 */
package com.torrotro.license;

public enum LicenseProperty {
    MAX_NUMBER_OF_USERS
}
