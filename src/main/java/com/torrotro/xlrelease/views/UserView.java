package com.torrotro.xlrelease.views;

/**
 * A user as views show it: the user name and, where known, the full name.
 */
public record UserView(String username, String fullName) {
}
