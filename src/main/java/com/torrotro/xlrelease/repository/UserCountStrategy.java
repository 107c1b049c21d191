/*
 * Declares one query that returns how many users are allowed to log in.
 */
package com.torrotro.xlrelease.repository;

public interface UserCountStrategy {
    int countUserWithLoginAllowed();
}
