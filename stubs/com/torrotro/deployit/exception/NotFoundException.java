/*
 * Stand-in for the platform's not-found exception, which cannot be had.
 */
package com.torrotro.deployit.exception;

public class NotFoundException extends RuntimeException {

    public NotFoundException(String messageFormat, Object... args) {
        super(String.format(messageFormat, args));
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
