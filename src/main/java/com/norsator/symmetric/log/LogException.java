/*
 * Unchecked exception whose four constructors pass the message and cause unchanged to
 * RuntimeException, so callers need not declare it.
 */
package com.norsator.symmetric.log;

public class LogException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    
    public LogException() {
        super();
    }

    public LogException(String message, Throwable cause) {
        super(message, cause);
    }

    public LogException(String message) {
        super(message);
    }

    public LogException(Throwable cause) {
        super(cause);
    }
    
}
