/*
 * Declares one authentication check over a username, password and engine that returns one of six
 * statuses or throws ConsoleAuthenticationException.
 */
package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.authentication.ConsoleAuthenticationException;

import org.norsator.symmetric.ISymmetricEngine;

public interface IConsoleUserAuthentication {

    public static enum AuthenticationStatus {
        VALID, INVALID, DISABLED, EXPIRED, RESET_REQUIRED, GLASS_BREAK_REQUIRED
    }

    public AuthenticationStatus authenticate(String username, String password, ISymmetricEngine engine)
            throws ConsoleAuthenticationException;

}
