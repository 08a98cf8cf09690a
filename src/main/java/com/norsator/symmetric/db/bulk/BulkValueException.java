/*
 * Declares the exception thrown for bulk value failures, such as a timestamp earlier than the
 * supported PostgreSQL range; its constructors pass their arguments straight to
 * SymmetricException.
 */
package com.norsator.symmetric.db.bulk;

import org.norsator.symmetric.SymmetricException;

public class BulkValueException extends SymmetricException {
    private static final long serialVersionUID = 1L;

    public BulkValueException(String message) {
        super(message);
    }

    /**
     * Leaves the message and cause unset through the implicit superclass no-argument constructor.
     */
    public BulkValueException() {
    }

    public BulkValueException(String message, Throwable cause) {
        super(message, cause);
    }

    public BulkValueException(Throwable cause) {
        super(cause);
    }

    public BulkValueException(String message, Throwable cause,
            boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
