/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.transport;

/**
 * The other node is not ready to serve the request (it answered 671): like an offline node, it is
 * asked again later.
 */
public class ServiceNotReadyException extends OfflineException {

    private static final long serialVersionUID = 1L;

    public ServiceNotReadyException() {
    }

    public ServiceNotReadyException(String message) {
        super(message, null);
    }
}
