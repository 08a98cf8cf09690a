/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.exception;

/**
 * Unchecked wrapper for I/O failures.
 */
public class IoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IoException(String message) {
        super(message);
    }

    public IoException(Throwable cause) {
        super(cause);
    }
}
