/*
 * A JSON boolean node holding a mutable flag, whose string form is "true" or "false".
 */
package com.norsator.symmetric.console.impl;

public class BooleanValue extends JsonValue2 {
    private boolean value;

    /**
     * Leaves the value at the Java default, false.
     */
    public BooleanValue() {
    }

    public BooleanValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public ValueType getType() {
        return ValueType.BOOLEAN;
    }

    @Override
    public String getStringValue() {
        return Boolean.toString(value);
    }

}
