/*
 * Unchecked exception for log mining failures; its four constructors pass message and cause
 * straight to RuntimeException, so callers need not declare it.
 */
package com.norsator.symmetric.log;

public class LogMinerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public LogMinerException() {
        super();
    }

    public LogMinerException(String message, Throwable cause) {
        super(message, cause);
    }

    public LogMinerException(String message) {
        super(message);
    }

    public LogMinerException(Throwable cause) {
        super(cause);
    }
}
