package com.norsator.symmetric.console.model;

import java.io.Serializable;

/**
 * A licence limit that is exceeded: the type ("Nodes", "Groups", "Tables" or "Rows"), the limit
 * allowed (expected), the count found (actual) and the message shown for it.
 */
public class Violation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String message;

    private int expected;

    private long actual;

    private String type;

    public Violation(String message, int expected, long actual, String type) {
        this.message = message;
        this.expected = expected;
        this.actual = actual;
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public int getExpected() {
        return expected;
    }

    public long getActual() {
        return actual;
    }

    public String getType() {
        return type;
    }

}
