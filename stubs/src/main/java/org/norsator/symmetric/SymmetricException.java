/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric;

public class SymmetricException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SymmetricException() {
    }

    public SymmetricException(String message) {
        super(message);
    }

    public SymmetricException(Throwable cause) {
        super(cause);
    }

    public SymmetricException(String message, Throwable cause) {
        super(message, cause);
    }

    public SymmetricException(String message, Throwable cause, Object... args) {
        super(args == null || args.length == 0 ? message : String.format(message, args), cause);
    }

    public SymmetricException(String message, Object... args) {
        super(args == null || args.length == 0 ? message : String.format(message, args));
    }
}
