/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric;

public class SyntaxParsingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SyntaxParsingException(String message) {
        super(message);
    }
}
