/*
 * A JsonValue2 leaf tagged TIMESTAMP that keeps a timestamp as text and converts it to an Instant
 * on request.
 */
package com.norsator.symmetric.console.impl;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class TimestampValue extends JsonValue2 {
    /**
     * Marked transient, so Gson writes only the value field.
     */
    private transient String zonedFormatPattern = "yyyy-MM-dd HH:mm:ss.SSSSSS XXX";
    private transient String formatPattern = "yyyy-MM-dd HH:mm:ss.SSSSSS";
    private transient DateTimeFormatter zonedFormatter = DateTimeFormatter.ofPattern(zonedFormatPattern);
    private transient DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatPattern);
    /**
     * Equals 33, the length of a microsecond timestamp followed by an offset such as +02:00.
     */
    private final transient int zonedPatternLength = "yyyy-MM-dd HH:mm:ss.SSSSSS -XX:XX".length();

    private String value;

    public TimestampValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public Instant getInstant() {
        if (this.value == null) {
            return null;
        }
        // Only a 33-character value is parsed with its offset; any other length is parsed as a
        // time without offset and taken as UTC.
        if (this.value.length() == zonedPatternLength) {
            ZonedDateTime zdt = ZonedDateTime.parse(this.value, zonedFormatter);
            return zdt.toInstant();
        } else {
            LocalDateTime ldt = LocalDateTime.parse(this.value, formatter);
            return ldt.toInstant(ZoneOffset.UTC);
        }
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public ValueType getType() {
        return ValueType.TIMESTAMP;
    }

    @Override
    public String getStringValue() {
        return this.value == null ? null : "\"" + this.value + "\"";
    }

    @Override
    public String toString() {
        return this.value;
    }
}
