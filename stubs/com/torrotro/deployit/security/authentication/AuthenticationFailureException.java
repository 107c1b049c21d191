/*
 * Stand-in for the platform's authentication failure, which cannot be had: a failure to sign a
 * user in, with the failure that caused it.
 */
package com.torrotro.deployit.security.authentication;

public class AuthenticationFailureException extends RuntimeException {

    public AuthenticationFailureException(Throwable cause, String message) {
        super(message, cause);
    }
}
