package com.norsator.symmetric.db.bulk;

import com.norsator.symmetric.console.impl.EncodedString;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that turn Java values and text into PostgreSQL binary forms: epoch offsets,
 * numeric digit groups and versioned byte arrays.
 */
public class PostgresBulkValues {

    static private final Logger LOG = LoggerFactory.getLogger(new EncodedString(new long[]{7028455807915151822L,
            3365856829070220930L, 2951479121405918235L, -2199566962055234992L, -9092237521078321943L,
            299491137910582993L, 7082745707932328119L, -8797924790727934880L}).toString());
    public static final Charset UTF8 = StandardCharsets.UTF_8;
    /**
     * Each group is one base-10000 digit holding four decimal digits, so GROUP_BASE must stay
     * 10^DIGITS_PER_GROUP.
     */
    private static final int DIGITS_PER_GROUP = 4;
    private static final BigInteger GROUP_BASE = new BigInteger("10000");
    
    public static final byte PROTOCOL_VERSION = 1;

    public static final LocalDate PG_EPOCH_DATE = LocalDate.of(2000, 1, 1);
    // Seconds between the UNIX epoch and the PostgreSQL epoch (2000-01-01 UTC).
    public static final long PG_EPOCH_SECONDS = 946684800L;

    public static final String DATE_PATTERN = "yyyy-MM-dd";
    /**
     * Nine fraction digits make this pattern 18 characters long, and padFraction pads parsed text
     * to exactly that length.
     */
    public static final String TIME_PATTERN = "HH:mm:ss.SSSSSSSSS";
    public static final String TIMESTAMP_PATTERN = DATE_PATTERN + " " + TIME_PATTERN;
    public static final String TIMESTAMPTZ_PATTERN = TIMESTAMP_PATTERN + " XXX";

    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter
            .ofPattern(DATE_PATTERN);
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter
            .ofPattern(TIME_PATTERN);
    public static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter
            .ofPattern(TIMESTAMP_PATTERN);
    public static final DateTimeFormatter TIMESTAMPTZ_FORMATTER = DateTimeFormatter
            .ofPattern(TIMESTAMPTZ_PATTERN);
    
    /**
     * Converts a LocalDateTime to a PG encoded date integer.
     */
    public static int toPgDate(LocalDateTime dateTime) {
        // Floor division, so 1999-12-31T12:00 (-43200 seconds) gives day -1, not 0.
        long secs = toPgEpochSeconds(toUnixSeconds(dateTime));
        return (int) Math.floorDiv(secs, TimeUnit.DAYS.toSeconds(1));
    }

    /**
     * Converts seconds to PG Epoch seconds.
     */
    public static long toPgEpochSeconds(final long seconds) {
        long pgSecs = seconds - PG_EPOCH_SECONDS;
        // Values below this bound throw instead of being returned.
        if (pgSecs < -13165977600L) {
            throw new BulkValueException(String
                    .format("%s! Value=%d", "Unsupported PostgreSQL timestamp value", seconds));
        }
        return pgSecs;
    }

    /**
     * Converts a LocalDateTime, taken as UTC, to PG Epoch micros.
     */
    public static long toPgMicros(LocalDateTime localDateTime) {
        OffsetDateTime utcDateTime = localDateTime.atOffset(ZoneOffset.UTC);
        Instant instant = utcDateTime.toInstant();
        long javaEpochSeconds = instant.getEpochSecond();
        long postgresEpochSeconds = toPgEpochSeconds(javaEpochSeconds);
        // Nanoseconds are truncated to microseconds; since getEpochSecond floors, adding the
        // positive fraction is correct before the epoch too.
        return postgresEpochSeconds * 1000000L + localDateTime.getNano() / 1000L;
    }

    /**
     * Converts a {@link ZonedDateTime} to a PostgreSQL Epoch micros.
     */
    public static long zonedToPgMicros(ZonedDateTime zonedDateTime) {
        Instant instant = zonedDateTime.toInstant();
        long javaEpochSeconds = instant.getEpochSecond();
        long postgresEpochSeconds = toPgEpochSeconds(javaEpochSeconds);
        return postgresEpochSeconds * 1000000L + zonedDateTime.getNano() / 1000L;
    }

    /**
     * Converts a LocalDateTime, taken as UTC, to UNIX Epoch seconds.
     */
    public static long toUnixSeconds(LocalDateTime localDateTime) {
        OffsetDateTime utcDateTime = localDateTime.atOffset(ZoneOffset.UTC);
        long milliSeconds = utcDateTime.toInstant().toEpochMilli();
        // Floor division, so a pre-1970 instant with a fractional second stays in its own
        // second: 1969-12-31T23:59:59.5 gives -1, not 0.
        return Math.floorDiv(milliSeconds, TimeUnit.SECONDS.toMillis(1));
    }

    public static byte[] toUtf8Bytes(String value) {
    	return value.getBytes(UTF8);
    }

    /**
     * Output is one version byte followed by the UTF-8 text, so the length is the UTF-8 length
     * plus one.
     */
    public static byte[] toVersionedUtf8Bytes(String value, byte jsonVersion) {

        byte[] utf8Bytes = toUtf8Bytes(value);
        byte[] versionedBytes = new byte[utf8Bytes.length + 1];
        versionedBytes[0] = jsonVersion;
        System.arraycopy(utf8Bytes, 0, versionedBytes, 1, utf8Bytes.length);
        return versionedBytes;
    }

    /**
     * Convert a {@link BigDecimal} value into a PG numeric digit list.
     */
    public static List<Integer> toNumericDigits(final BigDecimal value) {

        BigInteger unscaledValue = value.unscaledValue();
        if (value.signum() == -1) {
            unscaledValue = unscaledValue.negate();
        }

        List<Integer> digits = new ArrayList<>();
        if (value.scale() > 0) {
            // Aligns the fraction to a four-digit group boundary. For 1.5 (unscaled 15, scale 1):
            // remainder 5 becomes 5000, then 1 remains, giving [5000, 1].
            int scaleRemainder = value.scale() % DIGITS_PER_GROUP;
            if (scaleRemainder != 0) {
                BigInteger[] result =
                        unscaledValue.divideAndRemainder(BigInteger.TEN.pow(scaleRemainder));
                // pad to the left if needed
                int digit =
                        result[1].intValue() * (int) Math.pow(10, (DIGITS_PER_GROUP - scaleRemainder));
                digits.add(digit);
                unscaledValue = result[0];
            }

            while (!unscaledValue.equals(BigInteger.ZERO)) {
                BigInteger[] result = unscaledValue.divideAndRemainder(GROUP_BASE);
                digits.add(result[1].intValue());
                unscaledValue = result[0];
            }
        } else {
            // A negative scale is expanded first: 1E+5 becomes 100000, giving [0, 10].
            BigInteger originalValue =
                    unscaledValue.multiply(BigInteger.TEN.pow(Math.abs(value.scale())));
            while (!originalValue.equals(BigInteger.ZERO)) {
                BigInteger[] result = originalValue.divideAndRemainder(GROUP_BASE);
                digits.add(result[1].intValue());
                originalValue = result[0];
            }
        }

        return digits;
    }
    
    /**
     * Pads or truncates the incoming time to the given length, padding fractional seconds with zeros.
     */
    private static String padFraction(String time, int length) {
        if (time.length() > length) {
            time = time.substring(0, length);
        } else {
            int lengthDifference = length - time.length();
            // A gap over nine means there is no fraction at all, so the dot is added first:
            // "12:30:00" becomes "12:30:00.000000000", while "12:30:00.5" only gets zeros.
            if (lengthDifference > 9) {
                time = time + ".";
                lengthDifference--;
            }
            time += "0".repeat(lengthDifference);
        }

        return time;
    }
    
    /**
     * Parse the given string as a datetime at the beginning of day.
     */
    public static LocalDateTime parseDate(String strValue) {
        DateTimeFormatter currentFormatter = DATE_FORMATTER;
        // Anything longer than yyyy-MM-dd is parsed as a full timestamp and its time part
        // discarded.
        if (strValue.length() > DATE_PATTERN.length()) {
            // Parse through timestamp formatter and truncate.
            return parseTimestamp(strValue).toLocalDate().atStartOfDay();
        } else {
            return LocalDate.parse(strValue, currentFormatter).atStartOfDay();
        }
    }

    /**
     * Parse the given string into a LocalDateTime with the {@link #PG_EPOCH_DATE}.
     */
    public static LocalDateTime parseTime(String strValue) {
        if (strValue.contains(" ")) {
            // Remove date in case it is mistakenly provided.
            strValue = strValue.substring(strValue.indexOf(" ") + 1);
        }
        return LocalDateTime.of(PG_EPOCH_DATE,
                LocalTime.parse(padFraction(strValue, TIME_PATTERN.length()), TIME_FORMATTER));
    }

    /**
     * Parse the given string into a LocalDateTime.
     */
    public static LocalDateTime parseTimestamp(String strValue) {
        return LocalDateTime.parse(padFraction(strValue, TIMESTAMP_PATTERN.length()),
                TIMESTAMP_FORMATTER);
    }

    /**
     * Parse the given string into a ZonedDateTime.
     */
    public static ZonedDateTime parseTimestampTz(String strValue) {
        // Split the timestamp into the front and back portions.
        String timestamp = strValue.substring(0, strValue.lastIndexOf(" "));
        timestamp = padFraction(timestamp, TIMESTAMP_PATTERN.length());
        // The zone keeps its leading space, which matches the space before XXX in the pattern.
        // Input with no space fails at the first substring call.
        String timeZone = strValue.substring(strValue.lastIndexOf(" "));
        return ZonedDateTime.parse(timestamp + timeZone, TIMESTAMPTZ_FORMATTER);
    }
    
    /**
     * Helper method to dump value as a hex dump with offset, hex and ASCII columns.
     */
    public static void logHexDump(byte[] bytes, int offset, int size) {
        StringBuilder sb = new StringBuilder();      
        char[] lineOf16Chars = new char[16];
        Arrays.fill(lineOf16Chars, ' ');
        int lineOffset = 0;
        sb.append("Byte array=\nOffset | Hex" //
            + "                                              | ASCII\n");
        
        for (int i = 0; i < size; i++) {
            byte byteValue = bytes[i + offset];
            int posInLine = i % 16;
            // Byte is signed, so control bytes and all bytes from 0x80 up show as '^'.
            lineOf16Chars[posInLine] = byteValue < ' ' ? '^' : (char) byteValue;
            
            if (posInLine == 0) {
                sb.append(String.format("%06d", lineOffset) + " | ");
            }
            
            sb.append(String.format("%02X ", byteValue));
            
            if (posInLine == 7) {
                sb.append(" "); // Single white space between
            }
            
            if (posInLine < 15 && i+1 < size) {
                continue;
            }
            
            if (posInLine < 15) {
                // Pads each missing byte's three columns so the ASCII column lines up on a short
                // last line.
                sb.append("   ".repeat(15 - posInLine));
                if (posInLine < 7) {
                    // Restores the mid-line gap that bytes past column 7 would have added.
                    sb.append(" "); // Handle the extra white space between.
                }
            }
            
            sb.append("| ");
            sb.append(String.copyValueOf(lineOf16Chars));
            sb.append('\n');
            Arrays.fill(lineOf16Chars, ' ');
            // After the loop this equals size, which the END line reports.
            lineOffset += posInLine + 1;
        }
        
        sb.append(String.format("%06d", lineOffset) + " | <END> Total bytes=" + lineOffset);

        LOG.trace(sb.toString());
    }
}
