/*
 * Declares a single callback, closing(), that answers with a boolean.
 */
package com.norsator.symmetric.console.ui.common;

public interface Closable {
    
    public boolean closing();

}
