/*
 * A JSON array node that keeps its elements in insertion order, reports the ARRAY type and has no
 * string value.
 */
package com.norsator.symmetric.console.impl;

import java.util.ArrayList;
import java.util.List;

public class ArrayValue extends JsonValue2 {
    private List<JsonValue2> elements = new ArrayList<JsonValue2>();

    @Override
    public ValueType getType() {
        return ValueType.ARRAY;
    }

    @Override
    public String getStringValue() {
        return null;
    }

    public List<JsonValue2> getElements() {
        // Returns a copy, so changes to the returned list never reach this array; only addElement
        // grows it.
        return new ArrayList<JsonValue2>(elements);
    }

    public JsonValue2 getElement(int index) {
        // Throws IndexOutOfBoundsException unless index is between 0 and size() - 1.
        return elements.get(index);
    }

    public int size() {
        return elements.size();
    }

    public void addElement(JsonValue2 element) {
        elements.add(element);
    }

}
