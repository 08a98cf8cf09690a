/*
 * Turns date and timestamp text into JDBC escape literals such as {ts '...'} with six fractional
 * digits, choosing the handling by the exact length of the input. Date-only and whole-second
 * inputs are padded with midnight and zero microseconds. The result then makes a parse-and-format
 * round trip through the shared formatters. parseTimestamp and parseInstant go the other way, back
 * to bare text and Instants.
 */
package com.norsator.symmetric.console.impl;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class TimestampConverter {
    
    public static final String TIME_PREFIX = "{t '";
    public static final String TIMESTAMP_PREFIX = "{ts '";
    public static final String TIMESTAMP_SUFFIX = "'}";

    /**
     * The sample lengths are 10, 19, 26 and 33 characters; formatValue rejects any other length.
     */
    private final int DATE_LENGTH = "2002-06-22".length();
    private final int DATETIME_LENGTH = "2002-06-22 14:15:20".length();
    private final int DATETIME_MICROS_LENGTH = "2002-06-22 14:15:20.000000".length();
    private final int DATETIME_OFFSET_LENGTH = "2002-06-22 14:15:20.000000 -06:00".length();

    private String zonedPattern = "yyyy-MM-dd HH:mm:ss.SSSSSS XXX";
    private String localPattern = "yyyy-MM-dd HH:mm:ss.SSSSSS";

    DateTimeFormatter zonedFormatter = DateTimeFormatter.ofPattern(zonedPattern);
    DateTimeFormatter localFormatter = DateTimeFormatter.ofPattern(localPattern);

    /**
     * "{ts '2002-06-22 14:15:20.000000'}" gives the inner text. A value without the prefix,
     * including null, is wrapped unchanged.
     */
    public TimestampValue parseTimestamp(String value) {
        if (value != null && value.startsWith(TIMESTAMP_PREFIX)) {
            return new TimestampValue(value.substring(TIMESTAMP_PREFIX.length(), value.length() - TIMESTAMP_SUFFIX.length()));
        } else {
            return new TimestampValue(value);
        }
    }
    
    /**
     * "2002-06-22" gives "{ts '2002-06-22 00:00:00.000000'}". The field argument is passed along
     * but never read.
     */
    public String formatValue(String input, FieldDescriptor field) {
        if (input.length() == DATE_LENGTH) {
            return formatDateOnly(input, field);
        } else if (input.length() == DATETIME_LENGTH) {
            return formatTimestampNoMicros(input, field);
        } else if (input.length() == DATETIME_MICROS_LENGTH) {
            return formatTimestampMicros(input, field);
        } else if (input.length() == DATETIME_OFFSET_LENGTH) {
            return normalizeZonedTimestamp(input);
        } else {
            throw new OracleLogMinerException("Unrecognized timestamp format: " + input);
        }
    }

    /**
     * A 33-character value is parsed with its offset. Anything else must match the local pattern
     * exactly and is read as UTC.
     */
    public Instant parseInstant(String value) {
        if (value.length() == DATETIME_OFFSET_LENGTH) {
            ZonedDateTime zdt = ZonedDateTime.parse(value, zonedFormatter);
            return zdt.toInstant();
        } else {
            LocalDateTime ldt = LocalDateTime.parse(value, localFormatter);
            return ldt.toInstant(ZoneOffset.UTC);
        }
    }

    protected String formatDateOnly(String input, FieldDescriptor field) {
        String realizedDate = String.format("%s %s.%s", input,
                getDefaultTime(), getDefaultFraction());
        return normalizeTimestamp(realizedDate);
    }

    protected String formatTimestampMicros(String input, FieldDescriptor field) {
        return normalizeTimestamp(input);
    }

    protected String formatTimestampNoMicros(String input, FieldDescriptor field) {
        String realizedDate = String.format("%s.%s", input, getDefaultFraction());
        return normalizeTimestamp(realizedDate);
    }

    /**
     * The parse-then-format round trip checks the text; input that does not match the pattern
     * throws DateTimeParseException.
     */
    protected String normalizeTimestamp(String input) {
        LocalDateTime date = LocalDateTime.parse(input, localFormatter);
        String formattedString = date.format(localFormatter);
        return wrapTimestampLiteral(formattedString);
    }

    protected String normalizeZonedTimestamp(String input) {
        ZonedDateTime date = ZonedDateTime.parse(input, zonedFormatter);
        String formattedString = date.format(zonedFormatter);
        return wrapTimestampLiteral(formattedString);
    }

    protected String wrapTimestampLiteral(String formattedString) {
        return TIMESTAMP_PREFIX + formattedString + TIMESTAMP_SUFFIX;
    }

    protected String getDefaultDate() {
        return "0001-01-01";
    }

    protected String getDefaultTime() {
        return "00:00:00";
    }

    protected String getDefaultFraction() {
        return "000000";
    }
}
