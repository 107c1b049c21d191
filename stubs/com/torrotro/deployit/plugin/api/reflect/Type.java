/*
 * Stand-in for the platform's CI type, which cannot be had: a type name such as
 * "domain.Release" (the last package segment and the class name) that the registry resolves to
 * its descriptor.
 */
package com.torrotro.deployit.plugin.api.reflect;

import java.io.Serializable;
import java.util.Objects;

public final class Type implements Serializable {

    private final String name;

    private Type(String name) {
        this.name = name;
    }

    public static Type valueOf(Class<?> ciClass) {
        return DescriptorRegistry.register(ciClass).getType();
    }

    public static Type valueOf(String typeName) {
        return new Type(typeName);
    }

    static Type nameOf(Class<?> ciClass) {
        String packageName = ciClass.getPackageName();
        return new Type(packageName.substring(packageName.lastIndexOf('.') + 1) + "." + ciClass.getSimpleName());
    }

    public String getName() {
        return name.substring(name.indexOf('.') + 1);
    }

    public String getPrefix() {
        return name.substring(0, Math.max(0, name.indexOf('.')));
    }

    public Descriptor getDescriptor() {
        return DescriptorRegistry.getDescriptor(this);
    }

    public boolean exists() {
        return DescriptorRegistry.exists(this);
    }

    public boolean isSubTypeOf(Type superType) {
        return !equals(superType) && getDescriptor().isAssignableTo(superType);
    }

    public boolean instanceOf(Type superType) {
        return getDescriptor().isAssignableTo(superType);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
