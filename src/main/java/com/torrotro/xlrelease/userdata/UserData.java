package com.torrotro.xlrelease.userdata;

/**
 * What is known of a user besides the username: email and full name.
 */
public class UserData {

    public static final UserData NOT_FOUND = new UserData(null, null);

    private final String email;
    private final String fullName;

    public UserData(String email, String fullName) {
        this.email = email;
        this.fullName = fullName;
    }

    public boolean isFound() {
        return this != NOT_FOUND;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }
}
