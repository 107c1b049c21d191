/*
 * Stand-in for the platform's CI id transfer object, which cannot be had.
 */
package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.reflect.Type;

public class ConfigurationItemId {

    private final String id;
    private final Type type;

    public ConfigurationItemId(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }
}
