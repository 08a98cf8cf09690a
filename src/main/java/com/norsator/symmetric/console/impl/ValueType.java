/*
 * Kind tag returned by getType of the JsonValue2 value classes.
 */
package com.norsator.symmetric.console.impl;

public enum ValueType {
    STRING, NUMBER, OBJECT, ARRAY, BOOLEAN, TIMESTAMP, HEX
}
