/*
 * Unchecked exception carrying only a message for compare failures.
 */
package com.norsator.symmetric.console.impl;

@SuppressWarnings("serial")
public class CompareException extends RuntimeException {

    public CompareException(String message) {
        super(message);
    }

}
