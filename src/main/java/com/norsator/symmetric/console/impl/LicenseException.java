/*
 * Unchecked exception that LicenseEngineLifecycle.started throws to stop an engine that lacks a
 * valid license.
 */
package com.norsator.symmetric.console.impl;

public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LicenseException(String s) {
        super(s);
    }

}
