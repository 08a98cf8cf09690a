package com.norsator.symmetric.console.authentication;

import javax.naming.NamingException;

/**
 * The credentials were refused; isAdmin() tells whether they were the admin bind's rather than the
 * user's own.
 */
public class ConsoleAuthenticationCredentialException extends ConsoleAuthenticationException {

    private static final long serialVersionUID = 1L;

    private boolean admin;

    public ConsoleAuthenticationCredentialException(NamingException cause, boolean admin) {
        super(cause);
        this.admin = admin;
    }

    public ConsoleAuthenticationCredentialException(String message) {
        super(message);
    }

    public boolean isAdmin() {
        return admin;
    }

}
