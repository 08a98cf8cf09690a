/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

/**
 * A failure to build or read a database model.
 */
public class DdlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DdlException(String message) {
        super(message);
    }

    public DdlException(String message, Throwable cause) {
        super(message, cause);
    }
}
