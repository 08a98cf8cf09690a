/*
 * An insertion-ordered map of named JsonValue2 children, tagged OBJECT, with helpers that read a
 * child as text, number or timestamp.
 */
package com.norsator.symmetric.console.impl;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ObjectValue extends JsonValue2 {
    private Map<String, JsonValue2> properties = new LinkedHashMap<String, JsonValue2>();

    @Override
    public ValueType getType() {
        return ValueType.OBJECT;
    }

    public void put(String name, JsonValue2 value) {
        properties.put(name, value);
    }
    
    public void putString(String name, String value) {
        properties.put(name, new StringValue2(value));
    }
    
    public JsonValue2 get(String name) {
        return properties.get(name);
    }
    
    public String getString(String name) {
        JsonValue2 value = get(name);
        if(value != null) {
            // A missing name gives null; a present value gives its getStringValue, so a
            // TimestampValue comes back quoted.
            return value.asString();
        }
        return null;
    }
    
    public Number getNumberValue(String name) {
        JsonValue2 value = get(name);
        if(value != null) {
            // Throws a RuntimeException when the value exists but is not a NumberValue.
            return value.getNumberValue();
        }
        return null;
    }
    
    public Instant getTimestampValue(String name) {
        JsonValue2 value = get(name);
        // Anything other than a TimestampValue, including a missing name, gives null rather than
        // an error.
        if(value instanceof TimestampValue) {
            TimestampValue timestampValue = (TimestampValue)value;
            return timestampValue.getInstant();
        }
        return null;
    }
    
    public Set<String> getKeys() {
        return properties.keySet();
    }
    
    public Map<String, JsonValue2> getProperties() {
        // Returns a copy, so changes to the returned map do not reach this object, though the
        // child values themselves are shared.
        return new LinkedHashMap<>(properties);
    }

    @Override
    public String getStringValue() {
        return properties.toString();
    }

    @Override
    public String toString() {
    	return properties.toString();
    }
}
