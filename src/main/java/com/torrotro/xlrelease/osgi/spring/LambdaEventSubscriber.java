/*
 * Receives every XLReleaseEvent delivered by the bus and passes to the handler only those that are
 * instances of eventType.
 */
package com.torrotro.xlrelease.osgi.spring;

import com.torrotro.xlrelease.domain.events.XLReleaseEvent;
import com.torrotro.xlrelease.events.AsyncSubscribe;

import java.util.function.Consumer;

final class LambdaEventSubscriber {
    private final Class<?> eventType;
    private final Consumer<Object> handler;

    LambdaEventSubscriber(Class<?> eventType, Consumer<Object> handler) {
        this.eventType = eventType;
        this.handler = handler;
    }

    @AsyncSubscribe
    public void onEvent(XLReleaseEvent event) {
        // The instance check also matches subclasses of eventType. Any other event is dropped
        // without notice.
        if (eventType.isInstance(event)) {
            handler.accept(event);
        }
    }
}
