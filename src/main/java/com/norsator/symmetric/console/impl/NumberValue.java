/*
 * A JsonValue2 leaf tagged NUMBER that keeps the number as text and parses it again on each call.
 */
package com.norsator.symmetric.console.impl;

import java.math.BigDecimal;

public class NumberValue extends JsonValue2 {
    private String value;
    
    public NumberValue(String string) {
        this.value = string;
    }

    @Override
    public ValueType getType() {
        return ValueType.NUMBER;
    }

    public BigDecimal getDecimal() {
        // Throws NumberFormatException when the text is not a decimal number.
        return new BigDecimal(value);
    }
    
    public int getInt() {
        return Integer.parseInt(value);
    }
    
    public boolean isInteger() {
        // False for text such as "1.5" or "3000000000", which Integer.parseInt rejects as not an
        // int.
        try { 
            Integer.parseInt(this.value); 
        } catch(NumberFormatException ex) { 
            return false; 
        }
        return true;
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
