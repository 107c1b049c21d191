/*
 * Stand-in for the platform's CI type descriptor, which cannot be had: what a type is, its super
 * types and its properties, read from the @Metadata and @Property annotations of its class; a type
 * that a plugin declares adds its own properties to the class it is based on.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Descriptor {

    private final Type type;
    private final Class<?> clazz;
    private final String label;
    private final String description;
    private final boolean virtual;
    private final Metadata.ConfigurationItemRoot root;
    private final Set<Type> superTypes = new LinkedHashSet<>();
    private final Map<String, PropertyDescriptor> properties = new LinkedHashMap<>();

    Descriptor(Class<?> clazz) {
        this.type = Type.nameOf(clazz);
        this.clazz = clazz;
        Metadata metadata = clazz.getAnnotation(Metadata.class);
        this.label = metadata != null ? metadata.label() : "";
        this.description = metadata != null ? metadata.description() : "";
        this.virtual = Modifier.isAbstract(clazz.getModifiers()) || (metadata != null && metadata.virtual()
                && clazz.getDeclaredAnnotation(Metadata.class) != null);
        this.root = metadata != null ? metadata.root() : Metadata.ConfigurationItemRoot.NESTED;
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
            if (c != clazz && ConfigurationItem.class.isAssignableFrom(c)) {
                superTypes.add(Type.nameOf(c));
            }
            addInterfaces(c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Property property = field.getAnnotation(Property.class);
                if (property != null) {
                    properties.put(field.getName(), new PropertyDescriptor(this, field, property));
                }
            }
        }
    }

    private void addInterfaces(Class<?> c) {
        for (Class<?> i : c.getInterfaces()) {
            if (ConfigurationItem.class.isAssignableFrom(i) && i != ConfigurationItem.class) {
                superTypes.add(Type.nameOf(i));
                addInterfaces(i);
            }
        }
    }

    /** A type that a plugin declares: the base class's properties and the declared ones. */
    public Descriptor(Type type, Descriptor base, String label, String description, boolean virtual) {
        this.type = type;
        this.clazz = base.clazz;
        this.label = label;
        this.description = description;
        this.virtual = virtual;
        this.root = base.root;
        this.superTypes.add(base.type);
        this.superTypes.addAll(base.superTypes);
        base.properties.values().forEach(pd -> properties.put(pd.getName(), pd));
    }

    public void addSyntheticProperty(PropertyDescriptor propertyDescriptor) {
        properties.put(propertyDescriptor.getName(), propertyDescriptor);
    }

    public Type getType() {
        return type;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public Metadata.ConfigurationItemRoot getRoot() {
        return root;
    }

    public Collection<Type> getSuperTypes() {
        return Collections.unmodifiableSet(superTypes);
    }

    public boolean isAssignableTo(Type other) {
        return type.equals(other) || superTypes.contains(other);
    }

    public Collection<PropertyDescriptor> getPropertyDescriptors() {
        return Collections.unmodifiableCollection(properties.values());
    }

    public PropertyDescriptor getPropertyDescriptor(String name) {
        return properties.get(name);
    }

    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T newInstance(String id) {
        if (virtual) {
            throw new IllegalStateException("Cannot create an instance of virtual type " + type);
        }
        try {
            T ci = (T) clazz.getDeclaredConstructor().newInstance();
            if (!type.equals(Type.nameOf(clazz)) && ci instanceof BaseConfigurationItem base) {
                base.setType(type);
            }
            ci.setId(id);
            for (PropertyDescriptor pd : properties.values()) {
                pd.applyDefault(ci);
            }
            return ci;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create an instance of " + type, e);
        }
    }

    @Override
    public String toString() {
        return "Descriptor[" + type + "]";
    }
}
