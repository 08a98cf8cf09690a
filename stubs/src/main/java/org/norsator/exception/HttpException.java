/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.exception;

/**
 * Unchecked failure of an HTTP exchange, with the status code the server answered.
 */
public class HttpException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private int code;

    public HttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
