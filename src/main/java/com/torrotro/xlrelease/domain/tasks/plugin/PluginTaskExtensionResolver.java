package com.torrotro.xlrelease.domain.tasks.plugin;

import com.torrotro.xlrelease.osgi.api.tasks.TaskExecutorExtension;
import com.torrotro.xlrelease.osgi.spring.PluginExtensionRegistry;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Resolves the registered {@link TaskExecutorExtension} for a plugin task type. An extension is
 * matched to a type solely by its self-reported {@link TaskExecutorExtension#getTaskType()}.
 */
@Component
public class PluginTaskExtensionResolver {

    /**
     * Takes one argument, the task type; the duplicate template takes the type and a
     * comma-separated list of provider class names.
     */
    static final String NO_EXTENSION_TEMPLATE = "No installed plugin provides task type '%s'. The plugin that contributes it is not installed, is not started, or does not register a TaskExecutorExtension for this type. Install or start the plugin and retry the task.";
    static final String DUPLICATE_EXTENSION_TEMPLATE = "Task type '%s' is provided by more than one installed plugin (%s). Task types must be unique across plugins; uninstall the duplicate before retrying the task.";

    private final PluginExtensionRegistry pluginExtensionRegistry;

    public PluginTaskExtensionResolver(final PluginExtensionRegistry pluginExtensionRegistry) {
        this.pluginExtensionRegistry = pluginExtensionRegistry;
    }

    /**
     * Find the extension for {@code taskType}.
     *
     * @throws PluginTaskExtensionNotResolvableException when no installed plugin provides the type,
     *         or when two or more plugins report the same type
     */
    public TaskExecutorExtension resolve(final String taskType) {
        // Matching is exact and case-sensitive on getTaskType(); taskType must not be null, and an
        // extension reporting null never matches.
        final List<TaskExecutorExtension> matches = pluginExtensionRegistry.extensions(TaskExecutorExtension.class).stream()
                .filter(extension -> taskType.equals(extension.getTaskType()))
                .collect(Collectors.toList());

        if (matches.isEmpty()) {
            throw new PluginTaskExtensionNotResolvableException(String.format(NO_EXTENSION_TEMPLATE, taskType));
        }
        // Ambiguity fails rather than picking one, e.g. two providers give "Task type 'x' is
        // provided by more than one installed plugin (a.B, c.D)".
        if (matches.size() > 1) {
            final String providers = matches.stream()
                    .map(extension -> extension.getClass().getName())
                    .collect(Collectors.joining(", "));
            throw new PluginTaskExtensionNotResolvableException(
                    String.format(DUPLICATE_EXTENSION_TEMPLATE, taskType, providers));
        }
        return matches.get(0);
    }

    /** Raised when a plugin task's type has no (or an ambiguous) extension. */
    public static class PluginTaskExtensionNotResolvableException extends RuntimeException {
        public PluginTaskExtensionNotResolvableException(final String message) {
            super(message);
        }
    }
}
