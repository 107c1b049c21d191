package com.torrotro.xlrelease.domain.tasks.plugin;

import com.torrotro.deployit.security.authentication.AuthenticationFailureException;
import com.torrotro.xlrelease.domain.PluginTask;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;

import java.util.concurrent.Callable;

import org.springframework.stereotype.Component;

/**
 * Wraps the two per-invocation concerns that sit around a plugin call: establishing the script
 * user's authentication and switching the thread's context classloader to the plugin's own
 * classloader for the invocation's duration.
 */
@Component
public class PluginTaskExecutionRunner {

    private final AuthenticationService authenticationService;

    public PluginTaskExecutionRunner(final AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    /**
     * Run {@code body} with the script user's authentication established and the thread's context
     * classloader set to {@code pluginClassLoader}; both are restored afterwards.
     *
     * @throws AuthenticationFailureException when authentication is missing, with a remediation message
     */
    public <T> T call(final PluginTask task, final ClassLoader pluginClassLoader, final Callable<T> body)
            throws Exception {
        // Login happens before the try, so logoutScriptUser and the classloader restore run only
        // once login has returned.
        authenticationService.loginScriptUser(task);
        final ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
        // The previous loader is captured first so the finally block can put back exactly what the
        // thread had.
        Thread.currentThread().setContextClassLoader(pluginClassLoader);
        try {
            return body.call();
        } catch (final AuthenticationFailureException afe) {
            // Surface the remediation message rather than the raw failure, keeping it as the cause.
            throw new AuthenticationFailureException(afe,
                    "Authentication is missing. Did you specify the release's 'Run automated tasks as user' property?");
        } finally {
            // The restore runs on success, on failure and on the rewrapped authentication failure
            // alike.
            Thread.currentThread().setContextClassLoader(previousClassLoader);
            authenticationService.logoutScriptUser();
        }
    }
}
