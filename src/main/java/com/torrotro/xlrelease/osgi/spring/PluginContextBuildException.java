package com.torrotro.xlrelease.osgi.spring;

/**
 * A plugin's context build failed after its {@link PluginRuntime} had been created.
 *
 * <p>{@link PluginContextFactory#build} wraps such a failure in this exception carrying the
 * {@link #partialRuntime()}, so {@link PluginBundleTracker} can tear it down (closing the partially built
 * context) even though the bundle is never tracked.</p>
 */
public final class PluginContextBuildException extends RuntimeException {

    /**
     * Never null when thrown by PluginContextFactory.build, because the runtime is created before
     * anything in its try can fail.
     */
    private final PluginRuntime partialRuntime;

    public PluginContextBuildException(PluginRuntime partialRuntime, Throwable cause) {
        // The cause is the RuntimeException or LinkageError that stopped the build. The message is
        // taken from the cause.
        super(cause);
        this.partialRuntime = partialRuntime;
    }

    /** The runtime built before the failure (context possibly partially refreshed). */
    public PluginRuntime partialRuntime() {
        return partialRuntime;
    }
}
