/*
 * Checks that the resolver, built over a registry of executor extensions, returns the single
 * extension whose task type matches. It throws when no extension matches or when more than one
 * does.
 */
package com.torrotro.xlrelease.domain.tasks.plugin;

import com.torrotro.xlrelease.domain.tasks.plugin.PluginTaskExtensionResolver.PluginTaskExtensionNotResolvableException;
import com.torrotro.xlrelease.osgi.api.tasks.TaskExecutionContext;
import com.torrotro.xlrelease.osgi.api.tasks.TaskExecutionResult;
import com.torrotro.xlrelease.osgi.api.tasks.TaskExecutorExtension;
import com.torrotro.xlrelease.osgi.spring.PluginExtensionRegistryImpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PluginTaskExtensionResolverTest {

    /**
     * A record component named getTaskType gives the record an accessor getTaskType(), which
     * supplies the extension's task type. execute completes at once, since only the lookup is
     * under test.
     */
    record Executor(String getTaskType) implements TaskExecutorExtension {
        @Override
        public TaskExecutionResult execute(TaskExecutionContext context) {
            return TaskExecutionResult.completed();
        }
    }

    @Test
    void resolvesTheOneExtensionOfTheTypeAndNoneOrTwoFail() {
        PluginExtensionRegistryImpl registry = new PluginExtensionRegistryImpl();
        Executor hello = new Executor("example.Hello");
        registry.register("a", hello);
        // example.Twice is registered under both a and b, so two extensions claim that type. The
        // last assertion uses this ambiguous case.
        registry.register("a", new Executor("example.Twice"));
        registry.register("b", new Executor("example.Twice"));
        PluginTaskExtensionResolver resolver = new PluginTaskExtensionResolver(registry);
        // assertSame shows that the resolver hands back the registered instance itself.
        assertSame(hello, resolver.resolve("example.Hello"));
        assertThrows(PluginTaskExtensionNotResolvableException.class, () -> resolver.resolve("example.Missing"));
        assertThrows(PluginTaskExtensionNotResolvableException.class, () -> resolver.resolve("example.Twice"));
    }
}
