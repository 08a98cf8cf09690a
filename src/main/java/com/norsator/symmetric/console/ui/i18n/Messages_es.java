/*
 * Empty Messages subclass; everything apart from its serialization version is inherited.
 */
package com.norsator.symmetric.console.ui.i18n;

public class Messages_es extends Messages {
    private static final long serialVersionUID = 1L;

}
