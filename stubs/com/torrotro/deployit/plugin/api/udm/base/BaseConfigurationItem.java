/*
 * Stand-in for the platform's base CI class, which cannot be had: the id, the type taken from the
 * class (or set for a type that a plugin declares), and property access through the descriptor.
 */
package com.torrotro.deployit.plugin.api.udm.base;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public abstract class BaseConfigurationItem implements ConfigurationItem {

    protected String id;
    private Type type;
    private String $token;
    private final Map<String, Object> syntheticProperties = new HashMap<>();
    private final transient Map<String, Object> $metadata = new LinkedHashMap<>();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Type getType() {
        return type != null ? type : Type.valueOf(getClass());
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String name) {
        PropertyDescriptor pd = getType().getDescriptor().getPropertyDescriptor(name);
        return (T) (pd != null ? pd.get(this) : syntheticProperties.get(name));
    }

    @Override
    public void setProperty(String name, Object value) {
        PropertyDescriptor pd = getType().getDescriptor().getPropertyDescriptor(name);
        if (pd != null) {
            pd.set(this, value);
        } else {
            setSyntheticProperty(name, value);
        }
    }

    public Object getSyntheticProperty(String name) {
        return syntheticProperties.get(name);
    }

    public void setSyntheticProperty(String name, Object value) {
        syntheticProperties.put(name, value);
    }

    @Override
    public Map<String, Object> get$metadata() {
        return $metadata;
    }

    @Override
    public String get$token() {
        return $token;
    }

    @Override
    public void set$token(String token) {
        this.$token = token;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfigurationItem other && id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return getType() + "[" + id + "]";
    }
}
