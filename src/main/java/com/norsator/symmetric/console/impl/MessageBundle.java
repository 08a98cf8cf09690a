/*
 * Gives static access to one resource bundle whose base name is kept as an EncodedString. The
 * bundle loads once for the default locale during class initialisation, so a missing bundle fails
 * that initialisation. The format methods apply MessageFormat to the pattern that was looked up.
 */
package com.norsator.symmetric.console.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

class MessageBundle {
    private static final String bundleName = new EncodedString(new long[] {
        -1350665201776450749L, -216656036460523244L, -1481304226977776272L, -2463710388362402838L,
        -6044068851221630479L, -2266461419465064627L
    }).toString();

    private static final ResourceBundle bundle = ResourceBundle.getBundle(bundleName);

    public static String getString(String key) {
        return bundle.getString(key);
    }

    public static String formatMessage(String key, Object[] args) {
        return MessageFormat.format(getString(key), args);
    }

    public static String formatMessage(String key, Object arg) {
        return MessageFormat.format(getString(key), arg);
    }

    /**
     * Protected constructor; every member is static.
     */
    protected MessageBundle() {
    }
}
