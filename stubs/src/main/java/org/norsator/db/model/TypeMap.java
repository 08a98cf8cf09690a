/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.model;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * JDBC type codes and their names, and the families they fall in.
 */
public final class TypeMap {

    private static final Map<String, Integer> CODES = new HashMap<>();

    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        for (java.lang.reflect.Field field : Types.class.getFields()) {
            try {
                CODES.put(field.getName(), field.getInt(null));
                NAMES.put(field.getInt(null), field.getName());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        CODES.put("TIMESTAMPTZ", Types.TIMESTAMP_WITH_TIMEZONE);
    }

    private TypeMap() {
    }

    /**
     * The code of a name such as "VARCHAR", in any case; null when unknown.
     */
    public static Integer getJdbcTypeCode(String typeName) {
        return typeName == null ? null : CODES.get(typeName.trim().toUpperCase());
    }

    public static String getJdbcTypeName(int typeCode) {
        return NAMES.get(typeCode);
    }

    public static boolean isNumericType(int typeCode) {
        switch (typeCode) {
            case Types.BIGINT: case Types.DECIMAL: case Types.DOUBLE: case Types.FLOAT: case Types.INTEGER:
            case Types.NUMERIC: case Types.REAL: case Types.SMALLINT: case Types.TINYINT:
                return true;
            default:
                return false;
        }
    }

    public static boolean isTextType(int typeCode) {
        switch (typeCode) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB: case Types.NCHAR:
            case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.NCLOB:
                return true;
            default:
                return false;
        }
    }

    public static boolean isBinaryType(int typeCode) {
        switch (typeCode) {
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                return true;
            default:
                return false;
        }
    }

    public static boolean isDateTimeType(int typeCode) {
        switch (typeCode) {
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Types whose definition takes a size: character, binary and exact numeric types.
     */
    public static boolean isSizedType(int typeCode) {
        switch (typeCode) {
            case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.BINARY:
            case Types.VARBINARY: case Types.DECIMAL: case Types.NUMERIC:
                return true;
            default:
                return false;
        }
    }
}
