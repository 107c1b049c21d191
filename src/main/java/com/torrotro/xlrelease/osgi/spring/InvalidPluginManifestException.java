/*
 * Runtime exception for a bundle whose manifest header is invalid. Its message has the form
 * "Bundle <symbolic name>: invalid <header> header - <reason>".
 */
package com.torrotro.xlrelease.osgi.spring;

import org.osgi.framework.Bundle;

public class InvalidPluginManifestException extends RuntimeException {

    public InvalidPluginManifestException(Bundle bundle, String header, String reason) {
        this(bundle, header, reason, null);
    }

    public InvalidPluginManifestException(Bundle bundle, String header, String reason, Throwable cause) {
        super("Bundle " + bundle.getSymbolicName() + ": invalid " + header + " header - " + reason, cause);
    }
}
