/*
 * Spring property placeholder configurer that decrypts values PasswordEncrypter reports as encoded
 * and decryptable before the normal conversion; all other values go through unchanged.
 */
package com.torrotro.xlrelease.infrastructure;

import com.torrotro.deployit.util.PasswordEncrypter;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class XLReleasePropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
    @Override
    protected String convertPropertyValue(String originalValue) {
        String decryptedValue = originalValue;
        if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(originalValue)) {
            decryptedValue = PasswordEncrypter.getInstance().decrypt(originalValue);
        }
        return super.convertPropertyValue(decryptedValue);
    }
}
