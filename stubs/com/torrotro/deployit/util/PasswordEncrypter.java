/*
 * Stand-in for the platform's password encrypter, which cannot be had: AES-GCM with a key that it
 * creates under the work folder on first use. An encrypted value reads "{aes}" followed by the
 * Base64 of the nonce and the cipher text.
 */
package com.torrotro.deployit.util;

import com.torrotro.xlrelease.config.XlrConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PasswordEncrypter {

    private static final String PREFIX = "{aes}";
    private static final int NONCE_LENGTH = 12;
    private static PasswordEncrypter instance;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    private PasswordEncrypter(SecretKey key) {
        this.key = key;
    }

    public static synchronized PasswordEncrypter getInstance() {
        if (instance == null) {
            instance = new PasswordEncrypter(loadOrCreateKey(Paths.get(XlrConfig.getInstance().repository().workDir(), "secret.key")));
        }
        return instance;
    }

    private static SecretKey loadOrCreateKey(Path keyFile) {
        try {
            if (!Files.exists(keyFile)) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                Files.createDirectories(keyFile.toAbsolutePath().getParent());
                Files.write(keyFile, generator.generateKey().getEncoded());
            }
            return new SecretKeySpec(Files.readAllBytes(keyFile), "AES");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String plain) {
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            random.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(nonce, NONCE_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, NONCE_LENGTH, sealed.length);
            return PREFIX + Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String encoded) {
        try {
            byte[] in = Base64.getDecoder().decode(encoded.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, NONCE_LENGTH));
            return new String(cipher.doFinal(in, NONCE_LENGTH, in.length - NONCE_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Cannot decrypt value", e);
        }
    }

    public boolean isEncodedAndDecryptable(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return false;
        }
        try {
            decrypt(value);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public String ensureEncrypted(String value) {
        return value == null || isEncodedAndDecryptable(value) ? value : encrypt(value);
    }

    public String ensureDecrypted(String value) {
        return isEncodedAndDecryptable(value) ? decrypt(value) : value;
    }
}
