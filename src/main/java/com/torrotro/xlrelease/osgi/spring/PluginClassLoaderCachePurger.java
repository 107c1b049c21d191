package com.torrotro.xlrelease.osgi.spring;

import java.beans.Introspector;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.CachedIntrospectionResults;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Best-effort purge of process-global caches that can keep a plugin's {@link ClassLoader} (or its classes)
 * reachable after the plugin context is torn down.
 *
 * <p>It clears:</p>
 *
 * <ul>
 *   <li>Spring's {@link CachedIntrospectionResults} entries for the class loader;</li>
 *   <li>the {@link ResourceBundle} cache for the class loader;</li>
 *   <li>the caches in spring-core's {@link ReflectionUtils}, {@link AnnotationUtils} and
 *       {@link ResolvableType};</li>
 *   <li>the platform {@link Introspector} caches.</li>
 * </ul>
 *
 * <p><b>Isolation:</b> a failure in any single purge step is caught, logged and swallowed, so it never
 * aborts the remaining steps.</p>
 */
public final class PluginClassLoaderCachePurger {

    private static final Logger logger = LoggerFactory.getLogger(PluginClassLoaderCachePurger.class);

    private PluginClassLoaderCachePurger() {
        // utility class
    }

    /**
     * Purge every cache that can pin {@code classLoader}.
     *
     * <p>Each step is independent and best-effort: any {@link RuntimeException} or {@link LinkageError}
     * is logged and the next step still runs.</p>
     */
    public static void purge(ClassLoader classLoader) {
        // Removes only the entries tied to this class loader.
        purgeStep(classLoader, "CachedIntrospectionResults.clearClassLoader",
                CachedIntrospectionResults::clearClassLoader);
        // Drops only the bundles that were loaded through this class loader.
        purgeStep(classLoader, "ResourceBundle.clearCache", ResourceBundle::clearCache);
        // These caches are not keyed by a given class loader here, so they are cleared completely
        purgeStep(classLoader, "ReflectionUtils.clearCache", cl -> ReflectionUtils.clearCache());
        purgeStep(classLoader, "AnnotationUtils.clearCache", cl -> AnnotationUtils.clearCache());
        purgeStep(classLoader, "ResolvableType.clearCache", cl -> ResolvableType.clearCache());
        // Flushes the Introspector caches for every class, not only plugin classes. Later
        // introspection of host classes recomputes its results.
        purgeStep(classLoader, "Introspector.flushCaches", cl -> Introspector.flushCaches());
    }

    /**
     * Run one purge {@code action}, swallowing and logging any {@link RuntimeException} or
     * {@link LinkageError} so it cannot abort the remaining purge steps.
     */
    private static void purgeStep(ClassLoader classLoader, String description, Consumer<ClassLoader> action) {
        // The steps run in the fixed order of purge. A failing step never skips the later ones.
        try {
            action.accept(classLoader);
        } catch (RuntimeException | LinkageError e) {
            logger.warn("Classloader cache purge step '{}' failed; continuing with the remaining purge steps",
                    description, e);
        }
    }
}
