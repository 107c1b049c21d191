/*
 * Stand-in for the platform's upgrade failure, which cannot be had.
 */
package com.torrotro.deployit.server.api.upgrade;

public class UpgradeException extends Exception {

    public UpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
