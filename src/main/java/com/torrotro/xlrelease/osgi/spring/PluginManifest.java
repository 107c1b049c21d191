/*
 * Reads and checks a bundle's plugin manifest headers. from returns empty when the context header
 * is absent, meaning the bundle is not a plugin. Otherwise it requires a non-blank class name that
 * the bundle can load and, if present, a prefix matching the pattern. Any failure throws
 * InvalidPluginManifestException naming the bundle and the header.
 */
package com.torrotro.xlrelease.osgi.spring;

import java.util.Optional;
import java.util.regex.Pattern;

import org.osgi.framework.Bundle;

public final class PluginManifest {

    public static final String CONTEXT_HEADER = "X-Plugin-Context";
    public static final String PREFIX_HEADER = "X-Plugin-Prefix";

    /**
     * A lowercase letter or digit, then 1 to 39 lowercase letters, digits or hyphens, so 2 to 40
     * characters in all: "my-plugin" passes, while "a", "-ab" and "My" fail.
     */
    private static final Pattern PREFIX_PATTERN = Pattern.compile("^[a-z0-9][a-z0-9-]{1,39}$");

    private final String pluginContextClassName;
    private final Optional<String> prefix;

    private PluginManifest(String pluginContextClassName, Optional<String> prefix) {
        this.pluginContextClassName = pluginContextClassName;
        this.prefix = prefix;
    }

    public String pluginContextClassName() {
        return pluginContextClassName;
    }

    public Optional<String> prefix() {
        return prefix;
    }

    public static Optional<PluginManifest> from(Bundle bundle) {
        String contextHeader = bundle.getHeaders().get(CONTEXT_HEADER);
        if (contextHeader == null) {
            return Optional.empty();
        }
        String contextClassName = contextHeader.trim();
        if (contextClassName.isEmpty()) {
            throw new InvalidPluginManifestException(bundle, CONTEXT_HEADER, "must not be blank");
        }
        try {
            // The class is only resolved to prove it exists; no instance is made and only its name
            // is kept.
            bundle.loadClass(contextClassName);
        } catch (ClassNotFoundException e) {
            throw new InvalidPluginManifestException(bundle, CONTEXT_HEADER,
                    "class " + contextClassName + " could not be loaded from the bundle's own classloader", e);
        }
        return Optional.of(new PluginManifest(contextClassName, validatedPrefix(bundle)));
    }

    private static Optional<String> validatedPrefix(Bundle bundle) {
        String prefixHeader = bundle.getHeaders().get(PREFIX_HEADER);
        // An absent header gives no prefix, but a present blank one trims to "" and fails the
        // pattern below.
        if (prefixHeader == null) {
            return Optional.empty();
        }
        String prefix = prefixHeader.trim();
        if (!PREFIX_PATTERN.matcher(prefix).matches()) {
            throw new InvalidPluginManifestException(bundle, PREFIX_HEADER,
                    "must match " + PREFIX_PATTERN.pattern() + ", got \"" + prefix + "\"");
        }
        return Optional.of(prefix);
    }
}
