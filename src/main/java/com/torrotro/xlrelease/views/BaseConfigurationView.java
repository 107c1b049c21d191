/*
 * Holds a configuration in the shape clients send and receive: id, type name and title as their
 * own fields, every other property in an insertion-ordered map. getProperty answers "title" from
 * its field and other names from the map, and type() resolves the stored name through
 * Type.valueOf.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A configuration as the client sees it: id, type, title and the other properties by name.
 */
public class BaseConfigurationView {

    private String id;
    private String type;
    private String title;
    private Map<String, Object> properties = new LinkedHashMap<>();

    public Type type() {
        return Type.valueOf(type);
    }

    /**
     * A "title" key put into the properties map is never returned here, because that name is
     * always answered from the title field.
     */
    public Object getProperty(String name) {
        return "title".equals(name) ? title : properties.get(name);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public Map<String, Object> getProperties() { return properties; }
    public void setProperties(Map<String, Object> properties) { this.properties = properties; }
}
