/*
 * Lets a menu say whether it has documentation and which anchor points to it.
 */
package com.norsator.symmetric.console.impl;

public interface  DocumentedMenu {

    public String getDocAnchor();    
    
    public boolean hasDocumentation();    

}
