/*
 * Exposes a message key for an object's title text.
 */
package com.norsator.symmetric.console.ui.common;

public interface TitleKeyed {
    
    public String getTitleKey();

}
