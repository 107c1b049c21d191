package com.torrotro.xlrelease.utils;

import com.torrotro.deployit.util.PasswordEncrypter;

/**
 * Passwords as an edit gives them back: views show a stored password encrypted.
 */
public final class PasswordVerificationUtils {

    private PasswordVerificationUtils() {
    }

    /** The stored password when the edit sends back the encrypted one it was shown, else the submitted one. */
    public static String replacePasswordIfNeeded(String oldValue, String newValue) {
        return newValue != null && PasswordEncrypter.getInstance().isEncodedAndDecryptable(newValue) ? oldValue : newValue;
    }
}
