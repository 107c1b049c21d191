/*
 * Keeps an index of extension beans keyed first by bundle symbolic name and then by each
 * extension-point interface the bean implements, and tells listeners registered per interface when
 * beans arrive or leave. register, both unregister methods and addListener change the maps inside
 * one lock and only collect listener callbacks there, then run them after the lock is released, so
 * listener code never runs while the lock is held. Every callback goes through notify, so one
 * failing listener does not stop the others. A new listener is replayed the extensions already
 * present, and extensions() returns snapshots in bundle insertion order.
 */
package com.torrotro.xlrelease.osgi.spring;

import com.torrotro.xlrelease.osgi.api.spring.HostExtensionPoint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PluginExtensionRegistryImpl implements PluginExtensionRegistry {
    private static final Logger logger = LoggerFactory.getLogger(PluginExtensionRegistryImpl.class);

    private final Object lock = new Object();
    /**
     * Insertion-ordered maps make extensions() list beans bundle by bundle, in the order each
     * bundle first registered.
     */
    private final Map<String, Map<Class<?>, List<HostExtensionPoint>>> byBundle = new LinkedHashMap<>();
    /**
     * Listeners are keyed by the exact interface passed to addListener; register files a bean
     * under each of its sub-interfaces of HostExtensionPoint, so a listener on a parent interface
     * also hears about beans of derived ones.
     */
    private final Map<Class<?>, List<ExtensionRegistryListener>> listenersByType = new LinkedHashMap<>();

    /**
     * A bean filed twice is added twice, because the lists are plain ArrayLists and nothing checks
     * for duplicates.
     */
    public void register(String bundleSymbolicName, HostExtensionPoint bean) {
        List<Runnable> notifications = new ArrayList<>();
        synchronized (lock) {
            Map<Class<?>, List<HostExtensionPoint>> byType =
                    byBundle.computeIfAbsent(bundleSymbolicName, key -> new LinkedHashMap<>());
            // Example: class C implements B, B extends A, A extends HostExtensionPoint; the walk
            // yields {B, A}, so the bean is stored under both keys and listeners of both are
            // notified.
            for (Class<?> extensionPointType : extensionPointInterfacesOf(bean.getClass())) {
                byType.computeIfAbsent(extensionPointType, key -> new ArrayList<>()).add(bean);
                for (ExtensionRegistryListener listener : listenersByType.getOrDefault(extensionPointType, List.of())) {
                    // Only the callback is captured here; it runs after the synchronized block has
                    // ended.
                    notifications.add(() -> notify(listener, "extensionAdded", () -> listener.extensionAdded(bean)));
                }
            }
        }
        // By the time listeners run, the bean is already visible through extensions().
        notifications.forEach(Runnable::run);
    }

    /**
     * Drops a bundle's whole entry; each bean produces one extensionRemoved per listener for every
     * interface it was filed under.
     */
    public void unregister(String bundleSymbolicName) {
        List<Runnable> notifications = new ArrayList<>();
        synchronized (lock) {
            Map<Class<?>, List<HostExtensionPoint>> byType = byBundle.remove(bundleSymbolicName);
            if (byType != null) {
                collectRemovalNotifications(byType, notifications);
            }
        }
        notifications.forEach(Runnable::run);
    }

    /**
     * Removes one equal occurrence per interface and notifies only where a removal actually
     * happened; an unknown bundle or bean does nothing.
     */
    public void unregister(String bundleSymbolicName, HostExtensionPoint bean) {
        List<Runnable> notifications = new ArrayList<>();
        synchronized (lock) {
            Map<Class<?>, List<HostExtensionPoint>> byType = byBundle.get(bundleSymbolicName);
            if (byType != null) {
                for (Class<?> extensionPointType : extensionPointInterfacesOf(bean.getClass())) {
                    List<HostExtensionPoint> beans = byType.get(extensionPointType);
                    if (beans != null && beans.remove(bean)) {
                        // Empty lists and then empty bundle maps are pruned so the index holds no
                        // dead keys.
                        if (beans.isEmpty()) {
                            byType.remove(extensionPointType);
                        }
                        for (ExtensionRegistryListener listener : listenersByType.getOrDefault(extensionPointType, List.of())) {
                            notifications.add(() -> notify(listener, "extensionRemoved", () -> listener.extensionRemoved(bean)));
                        }
                    }
                }
                if (byType.isEmpty()) {
                    byBundle.remove(bundleSymbolicName);
                }
            }
        }
        notifications.forEach(Runnable::run);
    }

    /**
     * Runs with the lock held, so it reads the listener lists as they stand at removal time.
     */
    private void collectRemovalNotifications(Map<Class<?>, List<HostExtensionPoint>> byType, List<Runnable> notifications) {
        for (Map.Entry<Class<?>, List<HostExtensionPoint>> entry : byType.entrySet()) {
            List<ExtensionRegistryListener> listeners = listenersByType.getOrDefault(entry.getKey(), List.of());
            for (HostExtensionPoint bean : entry.getValue()) {
                for (ExtensionRegistryListener listener : listeners) {
                    notifications.add(() -> notify(listener, "extensionRemoved", () -> listener.extensionRemoved(bean)));
                }
            }
        }
    }

    public void addListener(Class<? extends HostExtensionPoint> type, ExtensionRegistryListener listener) {
        List<HostExtensionPoint> toReplay;
        synchronized (lock) {
            listenersByType.computeIfAbsent(type, key -> new ArrayList<>()).add(listener);
            // Adding the listener and taking the snapshot in one locked section means a concurrent
            // register lands either in the snapshot or in a later notification to this listener,
            // not both and not neither.
            toReplay = collectExtensions(type);
        }
        for (HostExtensionPoint bean : toReplay) {
            notify(listener, "extensionAdded", () -> listener.extensionAdded(bean));
        }
    }

    /**
     * RuntimeException and LinkageError are logged and swallowed; any other Error propagates and
     * skips the callbacks still queued.
     */
    private void notify(ExtensionRegistryListener listener, String callback, Runnable invocation) {
        try {
            invocation.run();
        } catch (RuntimeException | LinkageError e) {
            logger.warn("Extension registry listener {} threw from {}; continuing with other listeners/registrations", listener, callback, e);
        }
    }

    @Override
    public <T extends HostExtensionPoint> List<T> extensions(Class<T> type) {
        synchronized (lock) {
            // The unchecked cast holds because a bean is filed under a key only when its class
            // implements that interface.
            return castAll(collectExtensions(type));
        }
    }

    /**
     * Lookup is by exact key, so passing HostExtensionPoint.class itself returns an empty list; it
     * is never used as a key.
     */
    private List<HostExtensionPoint> collectExtensions(Class<?> type) {
        List<HostExtensionPoint> result = new ArrayList<>();
        for (Map<Class<?>, List<HostExtensionPoint>> byType : byBundle.values()) {
            List<HostExtensionPoint> matches = byType.get(type);
            if (matches != null) {
                result.addAll(matches);
            }
        }
        // List.copyOf returns an unmodifiable snapshot, so later registrations never show through
        // and callers cannot alter the index.
        return List.copyOf(result);
    }

    @SuppressWarnings("unchecked")
    private static <T extends HostExtensionPoint> List<T> castAll(List<HostExtensionPoint> beans) {
        return (List<T>) (List<?>) beans;
    }

    private static Set<Class<?>> extensionPointInterfacesOf(Class<?> beanClass) {
        // The LinkedHashSet removes interfaces reached by more than one path, as in a diamond, so
        // a bean is filed once per interface.
        Set<Class<?>> result = new LinkedHashSet<>();
        collectExtensionPointInterfaces(beanClass, result);
        return result;
    }

    /**
     * Walks each implemented interface recursively and then the superclass chain, stopping at
     * Object or null.
     */
    private static void collectExtensionPointInterfaces(Class<?> type, Set<Class<?>> result) {
        if (type == null || type == Object.class) {
            return;
        }
        for (Class<?> implemented : type.getInterfaces()) {
            if (implemented != HostExtensionPoint.class && HostExtensionPoint.class.isAssignableFrom(implemented)) {
                result.add(implemented);
            }
            collectExtensionPointInterfaces(implemented, result);
        }
        collectExtensionPointInterfaces(type.getSuperclass(), result);
    }

    /**
     * Callbacks run on whichever thread called register, unregister or addListener, after the
     * registry lock has been released.
     */
    public interface ExtensionRegistryListener {
        void extensionAdded(HostExtensionPoint extension);
        void extensionRemoved(HostExtensionPoint extension);
    }
}
