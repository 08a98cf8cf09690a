/*
 * Holds a relative path to the logo image; the class cannot be instantiated.
 */
package com.norsator.symmetric.console.ui.common;

public final class LogoPaths {

    private LogoPaths() {
    }

    public static final String LOGO_IMAGE = "../symmetric/images/logo.png";

}
