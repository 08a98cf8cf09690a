/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data;

import org.norsator.db.sql.DmlStatement.DmlType;

/**
 * The kind of change one row of a batch carries, with its one-letter code.
 */
public enum DataEventType {

    INSERT("I"), UPDATE("U"), DELETE("D"), SQL("S"), CREATE("C"), BSH("B"), RELOAD("R"), UNKNOWN("?");

    private final String code;

    DataEventType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean isDml() {
        return this == INSERT || this == UPDATE || this == DELETE;
    }

    public DmlType getDmlType() {
        switch (this) {
            case INSERT:
                return DmlType.INSERT;
            case UPDATE:
                return DmlType.UPDATE;
            case DELETE:
                return DmlType.DELETE;
            default:
                return null;
        }
    }

    public static DataEventType getEventType(String code) {
        for (DataEventType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
