/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.sql;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Date;

import org.norsator.util.LinkedCaseInsensitiveMap;

/**
 * One result row: column label to value, found in any case, in select order.
 */
public class Row extends LinkedCaseInsensitiveMap<Object> {

    private static final long serialVersionUID = 1L;

    public Row(int numberOfColumns) {
        super(numberOfColumns);
    }

    /**
     * The value of the first column as a string.
     */
    public String stringValue() {
        return isEmpty() ? null : toString(values().iterator().next());
    }

    public String getString(String columnName) {
        return toString(get(columnName));
    }

    private static String toString(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value.toString();
    }

    public int getInt(String columnName) {
        Object value = get(columnName);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        return value == null ? 0 : Integer.parseInt(value.toString().trim());
    }

    public long getLong(String columnName) {
        Object value = get(columnName);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        return value == null ? 0 : Long.parseLong(value.toString().trim());
    }

    /**
     * True for Boolean true, a non-zero number, or the text "1", "true", "y" or "yes".
     */
    public boolean getBoolean(String columnName) {
        Object value = get(columnName);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        } else if (value != null) {
            String text = value.toString().trim();
            return text.equals("1") || text.equalsIgnoreCase("true") || text.equalsIgnoreCase("y")
                    || text.equalsIgnoreCase("yes");
        }
        return false;
    }

    public BigDecimal getBigDecimal(String columnName) {
        Object value = get(columnName);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    public byte[] getBytes(String columnName) {
        Object value = get(columnName);
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        return (byte[]) value;
    }

    /**
     * The value as a date and time; text is read in JDBC timestamp or date form.
     */
    public Date getDateTime(String columnName) {
        Object value = get(columnName);
        if (value == null || value instanceof Date) {
            return (Date) value;
        } else if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value);
        } else if (value instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) value);
        } else if (value instanceof OffsetDateTime) {
            return Timestamp.from(((OffsetDateTime) value).toInstant());
        } else if (value instanceof ZonedDateTime) {
            return Timestamp.from(((ZonedDateTime) value).toInstant());
        } else if (value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        String text = value.toString().trim();
        return text.length() <= 10 ? java.sql.Date.valueOf(text) : Timestamp.valueOf(text);
    }
}
