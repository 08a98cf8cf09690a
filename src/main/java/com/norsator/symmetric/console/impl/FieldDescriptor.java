/*
 * Describes one field of a table definition: its name, value type, an identity flag and a map of
 * free-form string properties, such as the DATA_TYPE that XmlLogReader checks.
 */
package com.norsator.symmetric.console.impl;

import java.util.HashMap;
import java.util.Map;

public class FieldDescriptor {
    private boolean identity;

    private String name;

    private ValueType type;

    /**
     * Starts empty, so putProperty works without calling setProperties. setProperties replaces the
     * map by reference.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ValueType getType() {
        return type;
    }

    public void setType(ValueType type) {
        this.type = type;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public boolean isIdentity() {
        return identity;
    }

    public void setIdentity(boolean identity) {
        this.identity = identity;
    }

    public void putProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getProperty(String name) {
        // Returns null when the name is absent.
        return properties.get(name);
    }

}
