/*
 * Exposes a message key for an object's description text.
 */
package com.norsator.symmetric.console.ui.common;

public interface Describable {
    
    public String getDescriptionKey();
    
}
