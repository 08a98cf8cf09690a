/*
 * A JsonValue2 leaf tagged STRING; getStringValue and toString return the stored text unchanged,
 * and null stays null.
 */
package com.norsator.symmetric.console.impl;

public class StringValue2 extends JsonValue2 {
	private String value;

	public StringValue2(String value) {
		this.value = value;
	}

	@Override
	public ValueType getType() {
		return ValueType.STRING;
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
