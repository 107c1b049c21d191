/*
 * Stand-in for the platform's CI property descriptor, which cannot be had: a property's kind, taken
 * from the field's type, its flags from @Property, and access to its value on an item. A property
 * that a plugin declares has no field and is kept with the item's other synthetic values.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropertyDescriptor {

    private final Descriptor declaringDescriptor;
    private final Field field;
    private final String name;
    private final PropertyKind kind;
    private final Class<?> valueClass;
    private final Property annotation;
    private final String defaultValue;

    PropertyDescriptor(Descriptor declaringDescriptor, Field field, Property annotation) {
        this.declaringDescriptor = declaringDescriptor;
        this.field = field;
        this.name = field.getName();
        this.annotation = annotation;
        this.defaultValue = annotation.defaultValue();
        field.setAccessible(true);
        Class<?> raw = field.getType();
        Class<?> element = elementClass(field);
        this.valueClass = Collection.class.isAssignableFrom(raw) ? element : raw;
        this.kind = kindOf(raw, element);
    }

    /** A property that a plugin declares on its type; the value lives with the item. */
    public PropertyDescriptor(Descriptor declaringDescriptor, String name, PropertyKind kind, Property annotation, String defaultValue) {
        this.declaringDescriptor = declaringDescriptor;
        this.field = null;
        this.name = name;
        this.kind = kind;
        this.valueClass = kind == PropertyKind.BOOLEAN ? Boolean.class : kind == PropertyKind.INTEGER ? Integer.class : String.class;
        this.annotation = annotation;
        this.defaultValue = defaultValue;
    }

    private static Class<?> elementClass(Field field) {
        if (field.getGenericType() instanceof ParameterizedType pt && pt.getActualTypeArguments().length == 1
                && pt.getActualTypeArguments()[0] instanceof Class<?> c) {
            return c;
        }
        return Object.class;
    }

    private static PropertyKind kindOf(Class<?> raw, Class<?> element) {
        if (raw == boolean.class || raw == Boolean.class) return PropertyKind.BOOLEAN;
        if (raw == int.class || raw == Integer.class || raw == long.class || raw == Long.class) return PropertyKind.INTEGER;
        if (raw == String.class) return PropertyKind.STRING;
        if (raw.isEnum()) return PropertyKind.ENUM;
        if (Date.class.isAssignableFrom(raw)) return PropertyKind.DATE;
        if (ConfigurationItem.class.isAssignableFrom(raw)) return PropertyKind.CI;
        if (Map.class.isAssignableFrom(raw)) return PropertyKind.MAP_STRING_STRING;
        boolean ofCis = ConfigurationItem.class.isAssignableFrom(element);
        if (Set.class.isAssignableFrom(raw)) return ofCis ? PropertyKind.SET_OF_CI : PropertyKind.SET_OF_STRING;
        if (Collection.class.isAssignableFrom(raw)) return ofCis ? PropertyKind.LIST_OF_CI : PropertyKind.LIST_OF_STRING;
        return PropertyKind.OBJECT;
    }

    public String getName() {
        return name;
    }

    public String getFqn() {
        return declaringDescriptor.getType() + "." + name;
    }

    public PropertyKind getKind() {
        return kind;
    }

    /** The class of the value, or of each element of a collection. */
    public Class<?> getValueClass() {
        return valueClass;
    }

    public Type getReferencedType() {
        return ConfigurationItem.class.isAssignableFrom(valueClass) ? Type.valueOf(valueClass) : null;
    }

    public String getLabel() {
        return annotation.label().isEmpty() ? name : annotation.label();
    }

    public String getDescription() {
        return annotation.description();
    }

    public String getCategory() {
        return annotation.category();
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isRequired() {
        return annotation.required();
    }

    public boolean isReadonly() {
        return annotation.readonly();
    }

    public boolean isHidden() {
        return annotation.hidden();
    }

    public boolean isPassword() {
        return annotation.password();
    }

    public boolean isAsContainment() {
        return annotation.asContainment();
    }

    /** A collection of children that this item contains. */
    public boolean isNested() {
        return isAsContainment() && (kind == PropertyKind.LIST_OF_CI || kind == PropertyKind.SET_OF_CI);
    }

    /** The item that contains this one. */
    public boolean isParentReference() {
        return isAsContainment() && kind == PropertyKind.CI;
    }

    public Object get(ConfigurationItem item) {
        try {
            return field != null ? field.get(item) : ((BaseConfigurationItem) item).getSyntheticProperty(name);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void set(ConfigurationItem item, Object value) {
        Object converted = convert(value);
        try {
            if (field == null) {
                ((BaseConfigurationItem) item).setSyntheticProperty(name, converted);
            } else if (converted != null || !field.getType().isPrimitive()) {
                field.set(item, converted);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void applyDefault(ConfigurationItem item) {
        if (!defaultValue.isEmpty() && (field == null || get(item) == null || field.getType().isPrimitive())) {
            set(item, defaultValue);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(Object value) {
        if (!(value instanceof String s)) {
            if (value instanceof Collection<?> c && field != null) {
                Collection copy = Set.class.isAssignableFrom(field.getType()) ? new LinkedHashSet<>() : new ArrayList<>();
                copy.addAll(c);
                return copy;
            }
            if (value instanceof Map<?, ?> m && field != null) {
                return new HashMap<>(m);
            }
            return value;
        }
        return switch (kind) {
            case BOOLEAN -> Boolean.valueOf(s);
            case INTEGER -> s.isEmpty() ? null : (valueClass == long.class || valueClass == Long.class) ? (Object) Long.valueOf(s) : (Object) Integer.valueOf(s);
            case ENUM -> s.isEmpty() ? null : Enum.valueOf((Class<Enum>) valueClass, s);
            case SET_OF_STRING -> new LinkedHashSet<>(s.isEmpty() ? List.of() : Arrays.asList(s.split(",")));
            case LIST_OF_STRING -> new ArrayList<>(s.isEmpty() ? List.of() : Arrays.asList(s.split(",")));
            default -> s;
        };
    }

    @Override
    public String toString() {
        return getFqn();
    }
}
