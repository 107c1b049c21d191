/*
 * Stand-in for the platform's exception for a delete of an item that others still refer to.
 */
package com.torrotro.deployit.repository;

public class ItemInUseException extends RuntimeException {

    public ItemInUseException(String messageFormat, Object... args) {
        super(String.format(messageFormat, args));
    }
}
