/*
 * Unchecked exception that stops a compare; shouldCancel stays false with the one-argument
 * constructor and is set only through the two-argument one.
 */
package com.norsator.symmetric.console.impl;

@SuppressWarnings("serial")
public class CompareAbortException extends RuntimeException {

    protected boolean shouldCancel;

    public CompareAbortException(String message) {
        super(message);
    }

    public CompareAbortException(String message, boolean shouldCancel) {
        super(message);
        this.shouldCancel = shouldCancel;
    }

    public boolean getShouldCancel() {
        return shouldCancel;
    }

}
