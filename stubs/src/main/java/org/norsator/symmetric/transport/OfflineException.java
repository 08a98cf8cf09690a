/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.transport;

/**
 * The other node could not be reached.
 */
public class OfflineException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OfflineException() {
    }

    public OfflineException(String message, Throwable cause) {
        super(message, cause);
    }
}
