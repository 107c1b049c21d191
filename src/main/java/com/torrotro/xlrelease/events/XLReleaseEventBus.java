/*
 * Keeps one shared list of subscriptions. Each subscription records a subscriber object, one of
 * its annotated one-argument methods, and whether that method is called asynchronously. Spring
 * calls postProcessAfterInitialization for each bean, which registers the marked ones. publish
 * then scans the whole list for every event and matches by parameter type, and shutdown stops the
 * async pool when the context closes.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

/**
 * Delivers each published event to the subscriber methods whose parameter accepts it: those
 * marked @Subscribe on the publishing thread, those marked @AsyncSubscribe on the bus's own
 * threads. A failing subscriber is logged and does not stop the others. Beans marked
 * @EventListener are registered as they are created.
 */
@Component
public class XLReleaseEventBus implements BeanPostProcessor {

    private static final Logger logger = LoggerFactory.getLogger(XLReleaseEventBus.class);

    private record Subscription(Object subscriber, Method method, boolean async) {
    }

    /**
     * Copy-on-write, so publish can iterate while other threads register or deregister without
     * ConcurrentModificationException. Each publish sees the list as it stood when its loop began.
     */
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    /**
     * A cached pool creates threads as needed, with no upper bound, and reuses idle ones. Every
     * thread is named event-bus and is a daemon, so it does not keep the JVM running.
     */
    private final ExecutorService asyncExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "event-bus");
        thread.setDaemon(true);
        return thread;
    });

    public void register(Object subscriber) {
        // getDeclaredMethods omits inherited methods, so the class and each superclass up to
        // Object are scanned. Methods with zero or several parameters are ignored, and a method
        // carrying both annotations is registered once, as async.
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                boolean sync = method.isAnnotationPresent(Subscribe.class);
                boolean async = method.isAnnotationPresent(AsyncSubscribe.class);
                if ((sync || async) && method.getParameterCount() == 1) {
                    // Lets private subscriber methods be invoked through reflection.
                    method.setAccessible(true);
                    subscriptions.add(new Subscription(subscriber, method, async));
                }
            }
        }
    }

    public void deregister(Object subscriber) {
        // Matches by identity, not equals, so only that exact object's subscriptions are removed.
        subscriptions.removeIf(s -> s.subscriber() == subscriber);
    }

    public void publish(XLReleaseEvent event) {
        for (Subscription subscription : subscriptions) {
            // Matching uses the declared parameter type: a method taking XLReleaseEvent receives
            // every published event, while one taking TaskStatusLineOperation receives only those.
            if (subscription.method().getParameterTypes()[0].isInstance(event)) {
                if (subscription.async()) {
                    // Returns at once. After shutdown, the executor rejects new work with
                    // RejectedExecutionException, which reaches the publisher.
                    asyncExecutor.execute(() -> deliver(subscription, event));
                } else {
                    // Runs inline, so a slow subscriber delays the publisher and every subscriber
                    // after it in the list.
                    deliver(subscription, event);
                }
            }
        }
    }

    private void deliver(Subscription subscription, XLReleaseEvent event) {
        try {
            subscription.method().invoke(subscription.subscriber(), event);
        } catch (InvocationTargetException e) {
            // Logs the subscriber's own exception rather than the reflective wrapper, and swallows
            // it so publishing goes on.
            logger.error("Subscriber {} failed on {}", subscription.method(), event, e.getCause());
        } catch (IllegalAccessException e) {
            logger.error("Cannot call subscriber {}", subscription.method(), e);
        }
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        // findAnnotation also searches superclasses and interfaces, so a bean whose class extends
        // a marked class is registered too.
        if (AnnotationUtils.findAnnotation(bean.getClass(), EventListener.class) != null) {
            register(bean);
        }
        // Returns the bean unchanged; registering it does not wrap it.
        return bean;
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts any deliveries still running on the pool's threads.
        asyncExecutor.shutdownNow();
    }
}
