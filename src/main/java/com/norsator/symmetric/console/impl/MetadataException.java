/*
 * Checked exception for metadata failures, carrying a message, a cause, or both, depending on
 * which constructor is used.
 */
package com.norsator.symmetric.console.impl;

public class MetadataException extends Exception {

    private static final long serialVersionUID = 1L;

    public MetadataException(String message) {
        super(message);
    }

    public MetadataException(Throwable e) {
        super(e);
    }

    public MetadataException(String message, Throwable e) {
        super(message, e);
    }

}
