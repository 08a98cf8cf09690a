/*
 * Checked exception that DmlStatementParser throws, wrapping the parser error, when a statement
 * still fails to parse after its one retry.
 */
package com.norsator.symmetric.console.impl;

public class SqlParseException extends Exception {

    private static final long serialVersionUID = 1L;
    
    public SqlParseException(String message) {
        super(message);
    }
    
    public SqlParseException(Exception e) {
        super(e);
    }

    public SqlParseException(String message, Exception e) {
        super(message, e);
    }

}
