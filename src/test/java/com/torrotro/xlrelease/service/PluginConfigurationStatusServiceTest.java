/*
 * Checks how the status service picks a connection test extension for a configuration's type. It
 * fails when there is none, answers with the single match, refuses when two match, and turns an
 * exception thrown by the test into a generic failure message.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.runner.RemoteJobRunner;
import com.torrotro.xlrelease.osgi.api.configuration.ConnectionTestExtension;
import com.torrotro.xlrelease.osgi.api.configuration.ConnectionTestResult;
import com.torrotro.xlrelease.views.ConfigurationStatusResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginConfigurationStatusServiceTest {

    private final List<ConnectionTestExtension> extensions = new ArrayList<>();
    /**
     * The stub registry returns the shared mutable list for any extension type, so each step of
     * the test changes what the service sees by editing that list.
     */
    private final PluginConfigurationStatusService service = new PluginConfigurationStatusService(new com.torrotro.xlrelease.osgi.PluginExtensionRegistry() {
        @Override
        @SuppressWarnings("unchecked")
        public <T extends com.torrotro.xlrelease.osgi.api.HostExtensionPoint> List<T> extensions(Class<T> extensionType) {
            return (List<T>) extensions;
        }
    });
    private final Configuration runner = new RemoteJobRunner();

    /**
     * A null result makes the extension throw instead of answering.
     */
    private static ConnectionTestExtension extension(String type, ConnectionTestResult result) {
        return new ConnectionTestExtension() {
            public String getConfigurationType() { return type; }
            public ConnectionTestResult test(Configuration configuration) {
                if (result == null) {
                    throw new IllegalStateException("boom");
                }
                return result;
            }
        };
    }

    @Test
    void answersWithTheOnlyExtensionForTheTypeAndRefusesNoneOrTwo() {
        String type = Type.valueOf(RemoteJobRunner.class).toString();
        // With no extensions the check fails and no script is reported.
        ConfigurationStatusResponse none = service.checkStatus(runner);
        assertFalse(none.getSuccess());
        assertFalse(service.hasScript(runner));

        // An extension for another type is ignored; only the second one matches the runner's type.
        extensions.add(extension("other.Type", ConnectionTestResult.success("not me")));
        extensions.add(extension(type, ConnectionTestResult.failure("refused", null)));
        assertTrue(service.hasScript(runner));
        assertEquals("refused", service.checkStatus(runner).getMessage());

        // A second extension for the runner's type makes the match ambiguous.
        extensions.add(extension(type, ConnectionTestResult.success("ok")));
        assertTrue(service.checkStatus(runner).getMessage().contains("more than one installed plugin"));

        // Clearing indices 1 and 2 removes both runner extensions and leaves only other.Type. Then
        // a throwing one is added.
        extensions.subList(1, 3).clear();
        extensions.add(extension(type, null));
        ConfigurationStatusResponse failed = service.checkStatus(runner);
        assertFalse(failed.getSuccess());
        // The exception's own message is not shown, only this generic text.
        assertEquals("Connection test failed. Check the server log for details.", failed.getMessage());
    }
}
