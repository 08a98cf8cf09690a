package com.norsator.symmetric.log;

/**
 * This exception is unchecked, so log reader methods can throw it without declaring it.
 * MysqlLogMiner.createException chooses the constructor based on which of the message and cause
 * are present.
 */
public class LogMinerException2 extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Creates a new log miner exception without detail message. 
     */
    public LogMinerException2() {}

    /**
     * Constructs a new log miner exception with the specified detail message
     * and cause.
     * 
     * @param message the detail message
     * @param cause the cause
     */
    public LogMinerException2(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new log miner exception with the specified detail message.
     * 
     * @param message the detail message
     */
    public LogMinerException2(String message) {
        super(message);
    }

    /**
     * Constructs a new log miner exception with the specified cause.
     * 
     * @param cause the cause
     */
    public LogMinerException2(Throwable cause) {
        super(cause);
    }
}
