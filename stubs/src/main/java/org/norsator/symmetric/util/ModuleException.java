/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.util;

/**
 * A module could not be listed, installed, upgraded or removed.
 */
public class ModuleException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ModuleException(String message) {
        super(message);
    }
}
