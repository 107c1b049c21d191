/*
 * Answers whether a configuration's connection can be checked and runs that check through a
 * plugin. Both public methods ask the extension registry, on every call, for connection test
 * extensions whose declared type string equals the configuration's type string. checkStatus
 * accepts exactly one match, runs its test through PluginExecutionContext.withPluginTccl, and
 * turns the result or any exception into a status response.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.osgi.PluginExecutionContext;
import com.torrotro.xlrelease.osgi.PluginExtensionRegistry;
import com.torrotro.xlrelease.osgi.api.configuration.ConnectionTestExtension;
import com.torrotro.xlrelease.osgi.api.configuration.ConnectionTestResult;
import com.torrotro.xlrelease.views.SharedConfigurationStatusResponse;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Resolves a configuration's connection test to the single {@link ConnectionTestExtension}
 * published by an installed plugin for the configuration's type, dispatching with the
 * plugin's class loader as TCCL.
 */
@Component
@Order(0)
public class PluginConfigurationStatusService implements ConfigurationStatusService {

    private static final Logger logger = LoggerFactory.getLogger(PluginConfigurationStatusService.class);

    private final PluginExtensionRegistry pluginExtensionRegistry;

    public PluginConfigurationStatusService(PluginExtensionRegistry pluginExtensionRegistry) {
        this.pluginExtensionRegistry = pluginExtensionRegistry;
    }

    @Override
    public boolean supports(Configuration configuration) {
        String type = configuration.getType().toString();
        // One match is enough here, so a type with two providers still counts as supported;
        // checkStatus then refuses it.
        return extensionsFor(type).findAny().isPresent();
    }

    @Override
    public SharedConfigurationStatusResponse checkStatus(Configuration configuration) {
        String type = configuration.getType().toString();
        List<ConnectionTestExtension> matches = extensionsFor(type).collect(Collectors.toList());

        if (matches.isEmpty()) {
            return new SharedConfigurationStatusResponse(Boolean.FALSE, Boolean.TRUE,
                "No installed plugin provides a connection test for type '" + type + "'. "
                    + "The plugin that contributes it is not installed, is not started, or does not "
                    + "register a ConnectionTestExtension for this type. Install or start the plugin and retry.");
        }
        if (matches.size() > 1) {
            // For implementing classes A and B the message lists "(A, B)", so it names classes
            // rather than plugins.
            String providers = matches.stream()
                .map(m -> m.getClass().getName())
                .collect(Collectors.joining(", "));
            return new SharedConfigurationStatusResponse(Boolean.FALSE, Boolean.TRUE,
                "Connection test for type '" + type + "' is provided by more than one installed plugin "
                    + "(" + providers + "). A configuration type must be unique across plugins; "
                    + "uninstall the duplicate before retrying.");
        }

        try {
            ConnectionTestExtension extension = matches.get(0);
            Callable<ConnectionTestResult> call = () -> extension.test(configuration);
            // The lambda defers the test so it runs inside withPluginTccl with the loader of the
            // extension's implementation class.
            ConnectionTestResult result = PluginExecutionContext.withPluginTccl(
                extension.getClass().getClassLoader(), call);
            // An exception carried in the result is only logged; the response still takes the
            // result's own success flag and message.
            result.exception().ifPresent(e ->
                logger.error("Connection test for type '{}' failed", type, result.exception().get()));
            return new SharedConfigurationStatusResponse(result.successful(), Boolean.TRUE, result.message());
        } catch (Exception e) {
            logger.error("Connection test for type '{}' failed", type, e);
            return new SharedConfigurationStatusResponse(Boolean.FALSE, Boolean.TRUE,
                "Connection test failed. Check the server log for details.");
        }
    }

    private Stream<ConnectionTestExtension> extensionsFor(String type) {
        // Matching is exact and case-sensitive, and equals is called on the configuration's type,
        // so an extension returning null never matches.
        return pluginExtensionRegistry.extensions(ConnectionTestExtension.class).stream()
            .filter(e -> type.equals(e.getConfigurationType()));
    }
}
