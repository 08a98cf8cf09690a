/*
 * Unchecked exception that ConsoleLogSource throws for SQL, configuration and state failures, so
 * its methods need not declare checked exceptions.
 */
package com.norsator.symmetric.console.impl;

public class OracleLogMinerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OracleLogMinerException() {
        super();
    }

    public OracleLogMinerException(String message, Throwable cause) {
        super(message, cause);
    }

    public OracleLogMinerException(String message) {
        super(message);
    }

    public OracleLogMinerException(Throwable cause) {
        super(cause);
    }
}
