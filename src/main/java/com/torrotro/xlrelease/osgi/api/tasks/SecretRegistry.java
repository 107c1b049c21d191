package com.torrotro.xlrelease.osgi.api.tasks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The secret values of a plugin task run, masked wherever they would be written out. The registry
 * of the run in progress is installed on its thread.
 */
public final class SecretRegistry {

    static final String MASK = "********";

    private static final ThreadLocal<SecretRegistry> current = new ThreadLocal<>();

    private final Set<String> secrets = ConcurrentHashMap.newKeySet();

    /** Installs the registry on this thread and returns the one it replaces, for {@link #restore}. */
    public static SecretRegistry install(SecretRegistry registry) {
        SecretRegistry previous = current.get();
        current.set(registry);
        return previous;
    }

    public static void restore(SecretRegistry previous) {
        current.set(previous);
    }

    public void add(String secret) {
        if (secret != null && !secret.isEmpty()) {
            secrets.add(secret);
        }
    }

    /** The text with every secret value replaced by a mask. */
    public String mask(String text) {
        String masked = text;
        for (String secret : secrets) {
            masked = masked.replace(secret, MASK);
        }
        return masked;
    }
}
