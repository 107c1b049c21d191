/*
 * Connects the OSGi service registry to PluginExtensionRegistryImpl. attach opens a ServiceTracker
 * whose filter matches any service published under one of the catalog's extension-point
 * interfaces; the Customizer files each matching service under its publishing bundle's symbolic
 * name and unregisters it when the service goes away. detach closes the tracker while the shared
 * detaching flag tells removedService to skip unregistration. The tracker sits in an
 * AtomicReference so a repeated attach replaces the previous one.
 */
package com.torrotro.xlrelease.osgi.spring;

import com.torrotro.xlrelease.booter.osgi.OsgiServiceWhiteboard;
import com.torrotro.xlrelease.osgi.HostExtensionPointCatalog;
import com.torrotro.xlrelease.osgi.api.spring.HostExtensionPoint;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PluginExtensionServiceTracker implements OsgiServiceWhiteboard {
    private static final Logger logger = LoggerFactory.getLogger(PluginExtensionServiceTracker.class);

    private final PluginExtensionRegistryImpl registry;
    private final AtomicReference<ServiceTracker<Object, Object>> tracker = new AtomicReference<>();
    /**
     * Shared with the Customizer; it is true only while detach() is closing the tracker.
     */
    private final AtomicBoolean detaching = new AtomicBoolean(false);

    public PluginExtensionServiceTracker(PluginExtensionRegistryImpl registry) {
        this.registry = registry;
    }

    @Override
    public void attach(BundleContext context) {
        // Closing an earlier tracker calls removedService for each service it tracked; detaching
        // is false here, so those services are unregistered before the new tracker adds them back.
        ServiceTracker<Object, Object> previous = tracker.getAndSet(null);
        if (previous != null) {
            previous.close();
        }

        Filter filter;
        try {
            // Example: a catalog holding p.A and p.B yields (|(objectClass=p.A)(objectClass=p.B)).
            filter = context.createFilter(extensionPointFilter());
        } catch (InvalidSyntaxException e) {
            throw new IllegalStateException("Invalid OSGi filter built from HostExtensionPointCatalog", e);
        }
        ServiceTracker<Object, Object> newTracker = new ServiceTracker<>(context, filter, new Customizer());
        // open() calls addingService for services that are already registered, so existing
        // extensions reach the registry during attach.
        newTracker.open();
        tracker.set(newTracker);
        logger.info("Plugin extension OSGi service tracker attached for types: {}", HostExtensionPointCatalog.extensionPoints());
    }

    @Override
    public void detach() {
        detaching.set(true);
        try {
            ServiceTracker<Object, Object> current = tracker.getAndSet(null);
            if (current != null) {
                current.close();
            }
        } finally {
            // Reset in finally so a failed close does not leave later removals permanently
            // skipped.
            detaching.set(false);
        }
    }

    private static String extensionPointFilter() {
        String objectClassTerms = HostExtensionPointCatalog.extensionPoints().stream()
                .map(type -> "(objectClass=" + type.getName() + ")")
                .collect(Collectors.joining());
        return "(|" + objectClassTerms + ")";
    }

    private final class Customizer implements ServiceTrackerCustomizer<Object, Object> {
        @Override
        public Object addingService(ServiceReference<Object> reference) {
            // The service is fetched through the publishing bundle's own context; every path below
            // either keeps it, by returning it to the tracker, or releases it with ungetService.
            Object service = reference.getBundle().getBundleContext().getService(reference);
            if (service == null) {
                return null;
            }
            if (!(service instanceof HostExtensionPoint extension)) {
                logger.warn("OSGi service from bundle {} matched an extension-point filter but is not a HostExtensionPoint: {}",
                        bundleSymbolicName(reference), service.getClass().getName());
                reference.getBundle().getBundleContext().ungetService(reference);
                // Returning null tells the tracker not to track this reference, so removedService
                // is never called for it.
                return null;
            }
            try {
                registry.register(bundleSymbolicName(reference), extension);
                return service;
            } catch (RuntimeException | LinkageError e) {
                try {
                    // register may have filed the bean under some interfaces before failing, so
                    // this removes whatever was added; the finally block releases the service
                    // whether or not that works.
                    registry.unregister(bundleSymbolicName(reference), extension);
                } catch (RuntimeException | LinkageError rollbackFailure) {
                    logger.warn("Could not fully roll back extension registration for OSGi bundle {}", bundleSymbolicName(reference), rollbackFailure);
                } finally {
                    reference.getBundle().getBundleContext().ungetService(reference);
                }
                logger.error("Failed to register extension contributed by OSGi bundle {}; it will not be available", bundleSymbolicName(reference), e);
                return null;
            }
        }

        @Override
        public void modifiedService(ServiceReference<Object> reference, Object service) {
            // The registry indexes by bundle and interface only, so property changes need no re-registration.
        }

        @Override
        public void removedService(ServiceReference<Object> reference, Object service) {
            try {
                if (detaching.get()) {
                    // The whole tracker is being closed by detach(); skip per-extension unregistration.
                    return;
                }
                if (service instanceof HostExtensionPoint) {
                    registry.unregister(bundleSymbolicName(reference), (HostExtensionPoint) service);
                }
            } finally {
                // Runs even in the detaching case, balancing the getService made in addingService.
                reference.getBundle().getBundleContext().ungetService(reference);
            }
        }

        private String bundleSymbolicName(ServiceReference<Object> reference) {
            Bundle bundle = reference.getBundle();
            // ServiceReference.getBundle() returns null once the service has been unregistered;
            // registry keys then fall back to "<unknown>".
            return bundle != null ? bundle.getSymbolicName() : "<unknown>";
        }
    }
}
