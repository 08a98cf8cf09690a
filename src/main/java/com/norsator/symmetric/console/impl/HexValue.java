/*
 * A JsonValue2 leaf tagged HEX that stores its text as given; getStringValue and toString both
 * return it unchanged, with no quotes added, unlike TimestampValue.
 */
package com.norsator.symmetric.console.impl;

public class HexValue extends JsonValue2 {
    private String value;

    public HexValue(String value) {
        this.value = value;
    }

    @Override
    public ValueType getType() {
        return ValueType.HEX;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getStringValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value;
    }

}
