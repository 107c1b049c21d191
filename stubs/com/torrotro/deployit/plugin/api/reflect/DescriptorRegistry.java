/*
 * Stand-in for the platform's type registry, which cannot be had: the descriptors of every CI class
 * under com.torrotro on the class path, found by Spring's class-path scanning on first use, and
 * the types that plugins declare.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

public final class DescriptorRegistry {

    private static final Map<Class<?>, Descriptor> byClass = new ConcurrentHashMap<>();
    private static final Map<Type, Descriptor> byType = new ConcurrentHashMap<>();
    private static volatile boolean scanned;

    private DescriptorRegistry() {
    }

    static Descriptor register(Class<?> ciClass) {
        return byClass.computeIfAbsent(ciClass, c -> {
            Descriptor descriptor = new Descriptor(c);
            byType.putIfAbsent(descriptor.getType(), descriptor);
            return descriptor;
        });
    }

    /** Adds or replaces a type that a plugin declares. */
    public static void register(Descriptor descriptor) {
        byType.put(descriptor.getType(), descriptor);
    }

    public static void unregister(Type type) {
        Descriptor descriptor = byType.get(type);
        if (descriptor != null && !descriptor.getType().equals(Type.nameOf(descriptor.getClazz()))) {
            byType.remove(type);
        }
    }

    private static void scan() {
        if (scanned) {
            return;
        }
        synchronized (DescriptorRegistry.class) {
            if (scanned) {
                return;
            }
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
                @Override
                protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                    return true;
                }
            };
            scanner.addIncludeFilter(new AssignableTypeFilter(ConfigurationItem.class));
            ClassLoader classLoader = DescriptorRegistry.class.getClassLoader();
            scanner.findCandidateComponents("com.torrotro").forEach(bd -> {
                try {
                    Class<?> c = ClassUtils.forName(bd.getBeanClassName(), classLoader);
                    if (c != ConfigurationItem.class) {
                        register(c);
                    }
                } catch (ClassNotFoundException | LinkageError e) {
                    // a class that cannot be loaded has no descriptor
                }
            });
            scanned = true;
        }
    }

    public static boolean exists(Type type) {
        scan();
        return byType.containsKey(type);
    }

    public static Descriptor getDescriptor(Type type) {
        Descriptor descriptor = byType.get(type);
        if (descriptor == null) {
            scan();
            descriptor = byType.get(type);
        }
        if (descriptor == null) {
            throw new IllegalArgumentException("Unknown type [" + type + "]");
        }
        return descriptor;
    }

    public static Collection<Type> getSubtypes(Type type) {
        scan();
        return byType.values().stream().filter(d -> !d.getType().equals(type) && d.isAssignableTo(type)).map(Descriptor::getType).toList();
    }
}
