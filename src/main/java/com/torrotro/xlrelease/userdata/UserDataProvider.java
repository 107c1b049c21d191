package com.torrotro.xlrelease.userdata;

/**
 * Gives the data of a user, or UserData.NOT_FOUND for a user it does not know.
 */
public interface UserDataProvider {

    UserData getUserData(String username);
}
