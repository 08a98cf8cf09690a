/*
 * Lifecycle callbacks of a console screen: init, refresh with arguments, exit, application
 * shutdown and help anchor.
 */
package com.norsator.symmetric.console.ui.common;

public interface ConsoleView {
    
    public void init();
    
    public void onRefresh(Object... args);
    
    public boolean onExit(Runnable runWhenExiting);
    
    public void applicationClosing();
    
    public String getDocAnchor();

}
