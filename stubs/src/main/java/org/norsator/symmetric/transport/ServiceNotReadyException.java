/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.transport;

/**
 * The other node is not ready to serve the request.
 */
public class ServiceNotReadyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceNotReadyException() {
    }

    public ServiceNotReadyException(String message) {
        super(message);
    }
}
