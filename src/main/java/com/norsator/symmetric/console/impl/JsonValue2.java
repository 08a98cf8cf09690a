/*
 * Serves as the base type of a small JSON-like value tree and also as a Gson serializer and
 * deserializer for it. Subclasses report their kind through getType and a text form through
 * getStringValue. The typed accessors here check the runtime subclass and throw a RuntimeException
 * when it does not match. For Gson, each value is wrapped in an object naming its subclass, so
 * deserialization can rebuild that same subclass.
 */
package com.norsator.symmetric.console.impl;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class JsonValue2 implements JsonDeserializer<JsonValue2>, JsonSerializer<JsonValue2> {
    /**
     * Subclass names written under CHILD are resolved in this package, so only classes in it can
     * be rebuilt.
     */
    private static final String PACKAGE_NAME = JsonValue2.class.getPackage().getName();
    private static final String CHILD = "child";
    private static final String VALUE = "value";

    public String asString() {
        // Delegates to getStringValue, so a TimestampValue comes back wrapped in double quotes.
        return getStringValue();
    }

    public Number getNumberValue() {
        if (this instanceof NumberValue numberValue) {
            // Returns a BigDecimal built from the stored text.
            return numberValue.getDecimal();
        } else {
            throw new RuntimeException("getNumber is not available for " + this);
        }
    }

    public Map<String, JsonValue2> getObject() {
        if (this instanceof ObjectValue objectValue) {
            return objectValue.getProperties();
        } else {
            throw new RuntimeException("getObject is not available for " + this + " (" + this.getClass() + ")");
        }
    }

    public List<JsonValue2> getArray() {
        if (this instanceof ArrayValue arrayValue) {
            return arrayValue.getElements();
        } else {
            throw new RuntimeException("getArray is not available for " + this + " (" + this.getClass() + ")");
        }
    }

    public boolean getBoolean() {
        if (this instanceof BooleanValue booleanValue) {
            return booleanValue.getValue();
        } else {
            throw new RuntimeException("getBoolean is not available for " + this + " (" + this.getClass() + ")");
        }
    }

    public String getTimestampValue() {
        if (this instanceof TimestampValue timestampValue) {
            return timestampValue.getValue();
        } else {
            throw new RuntimeException("getTimestamp is not available for " + this + " (" + this.getClass() + ")");
        }
    }

    /**
     * The base class reports no type and no text; subclasses override both.
     */
    public ValueType getType() {
        return null;
    }

    public String getStringValue() {
        return null;
    }

    public JsonElement toJsonElement(JsonValue2 src, Type type, JsonSerializationContext context) {
        // Writes a wrapper such as {"child": "NumberValue", "value": ...}, where value holds
        // whatever the context serializes for src.
        JsonObject obj = new JsonObject();
        obj.addProperty(CHILD, src.getClass().getSimpleName());
        obj.add(VALUE, context.serialize(src));
        return obj;
    }

    public JsonValue2 fromJsonElement(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        String className = ((JsonPrimitive) obj.get(CHILD)).getAsString();
        Class<?> clazz = null;
        try {
            // A missing class is reported as a JsonParseException carrying the original exception.
            clazz = Class.forName(PACKAGE_NAME + '.' + className);
        } catch (ClassNotFoundException e) {
            throw new JsonParseException(e.getMessage(), e);
        }
        // The inner value is handed back to Gson as the named subclass.
        return context.deserialize(obj.get(VALUE), clazz);
    }

    @Override
    public JsonElement serialize(JsonValue2 src, Type type, JsonSerializationContext context) {
        return toJsonElement(src, type, context);
    }

    @Override
    public JsonValue2 deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        return fromJsonElement(json, type, context);
    }
}
