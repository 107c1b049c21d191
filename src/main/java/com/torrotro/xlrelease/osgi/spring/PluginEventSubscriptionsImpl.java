package com.torrotro.xlrelease.osgi.spring;

import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.osgi.api.spring.PluginEventSubscriptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

/**
 * The {@link PluginEventSubscriptions} the host offers to plugins. Subscriptions are registered on the
 * {@link XLReleaseEventBus} and grouped by the plugin's classloader, so that all of a plugin's subscriptions
 * can be deregistered at once with {@link #closeAll(ClassLoader)}.
 */
@Component
public class PluginEventSubscriptionsImpl implements PluginEventSubscriptions {

    private final XLReleaseEventBus eventBus;
    private final Object lock = new Object();
    /**
     * Guarded by lock. The HashMap is not thread-safe, and subscribe and close can run on
     * different threads.
     */
    private final Map<ClassLoader, List<LambdaEventSubscriber>> byClassLoader = new HashMap<>();

    public PluginEventSubscriptionsImpl(final XLReleaseEventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public AutoCloseable subscribe(final Class<?> eventType, final Consumer<Object> handler) {
        final LambdaEventSubscriber subscriber = new LambdaEventSubscriber(eventType, handler);
        eventBus.register(subscriber);
        // Scope by the plugin classloader (the TCCL). If the register throws above, nothing was stored.
        final ClassLoader owner = Thread.currentThread().getContextClassLoader();
        synchronized (lock) {
            byClassLoader.computeIfAbsent(owner, key -> new ArrayList<>()).add(subscriber);
        }
        return new SubscriptionHandle(owner, subscriber);
    }

    /** Bulk-deregister every subscription registered for the given plugin classloader. */
    public void closeAll(final ClassLoader owner) {
        final List<LambdaEventSubscriber> subscribers;
        synchronized (lock) {
            // The list is removed under the lock, while the bus deregister calls run outside it.
            subscribers = byClassLoader.remove(owner);
        }
        if (subscribers == null) {
            return;
        }
        // A handle closed after this finds no map entry in closeOne, so it only repeats the bus
        // deregister.
        subscribers.forEach(eventBus::deregister);
    }

    // Deregisters one subscriber and drops the classloader's entry once its last subscription is gone.
    private void closeOne(final ClassLoader owner, final LambdaEventSubscriber subscriber) {
        eventBus.deregister(subscriber);
        synchronized (lock) {
            final List<LambdaEventSubscriber> subscribers = byClassLoader.get(owner);
            if (subscribers != null) {
                subscribers.remove(subscriber);
                // Dropping the empty list stops the map from keeping the plugin classloader as a
                // key, which would keep that loader reachable.
                if (subscribers.isEmpty()) {
                    byClassLoader.remove(owner);
                }
            }
        }
    }

    /** One subscription's {@code close()}: deregisters just that subscriber. */
    private final class SubscriptionHandle implements AutoCloseable {
        private final ClassLoader owner;
        private final LambdaEventSubscriber subscriber;
        private final AtomicBoolean closed = new AtomicBoolean(false);

        SubscriptionHandle(final ClassLoader owner, final LambdaEventSubscriber subscriber) {
            this.owner = owner;
            this.subscriber = subscriber;
        }

        @Override
        public void close() {
            // Idempotent: deregister exactly once.
            if (closed.compareAndSet(false, true)) {
                closeOne(owner, subscriber);
            }
        }
    }
}
