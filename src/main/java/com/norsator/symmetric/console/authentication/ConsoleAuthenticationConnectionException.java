/*
 * Wraps the naming failure raised when the authentication server can't be reached, keeping it as
 * the cause.
 */
package com.norsator.symmetric.console.authentication;

import javax.naming.NamingException;

/**
 * The authentication server could not be reached.
 */
public class ConsoleAuthenticationConnectionException extends ConsoleAuthenticationException {

    private static final long serialVersionUID = 1L;

    public ConsoleAuthenticationConnectionException(NamingException cause) {
        super(cause);
    }

}
