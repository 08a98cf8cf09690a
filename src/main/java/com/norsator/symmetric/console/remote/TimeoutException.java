package com.norsator.symmetric.console.remote;

/**
 * Raised when a remote node does not connect back in time. Unchecked, because connect declares no
 * exceptions.
 */
public class TimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TimeoutException(String message) {
        super(message);
    }

}
