/*
 * Stand-in for the platform's configuration item (CI), which cannot be had: an item with an id, a
 * type and properties that are read and written by name.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.io.Serializable;
import java.util.Map;

public interface ConfigurationItem extends Serializable {

    String getId();

    void setId(String id);

    Type getType();

    <T> T getProperty(String name);

    void setProperty(String name, Object value);

    /** Values that decorators attach to the item for its readers; they are not stored. */
    Map<String, Object> get$metadata();

    /** The store's version of the item when it was read; null for an item not read from the store. */
    String get$token();

    void set$token(String token);
}
