/*
 * Validation failure exception whose constructors pass their message, cause and parameters on to
 * SymmetricException, adding no state of its own.
 */
package com.norsator.symmetric.console.model;

import org.norsator.symmetric.SymmetricException;

/**
 * Exception carrying a validation message.
 */
public class ValidationMessageException extends SymmetricException {

    private static final long serialVersionUID = 1L;

    public ValidationMessageException() {
    }
    
    public ValidationMessageException(Throwable ex) {
        super(ex);
    }
    
    /**
     * The params are handed on with the message unchanged; SymmetricException decides how they are
     * used.
     */
    public ValidationMessageException(String message, Object... params) {
        super(message, params);
    }
    
    public ValidationMessageException(String message, Throwable ex) {
        super(message, ex);
    }
    
    public ValidationMessageException(String message, Throwable ex, Object... params) {
        super(message, ex, params);
    }

}
