/*
 * Unchecked base of the console's authentication failures, built either from a message or from a
 * wrapped cause.
 */
package com.norsator.symmetric.console.authentication;

public class ConsoleAuthenticationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConsoleAuthenticationException(String message) {
        super(message);
    }

    public ConsoleAuthenticationException(Throwable cause) {
        super(cause);
    }

}
