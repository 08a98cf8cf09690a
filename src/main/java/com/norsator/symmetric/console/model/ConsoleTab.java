/*
 * Pairs a tab id with the list of screens shown under it. The constructor goes through the
 * setters, so both ways of assigning behave the same, and the list reference is stored exactly as
 * passed.
 */
package com.norsator.symmetric.console.model;

import java.io.Serializable;
import java.util.List;

public class ConsoleTab implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private String tabId;
    private List<ConsoleScreen> screens;

    public ConsoleTab(String tabId, List<ConsoleScreen> screens) {
        setTabId(tabId);
        setScreens(screens);
    }
    
    public void setTabId(String tabId) {
        this.tabId = tabId;
    }
    
    public String getTabId() {
        return tabId;
    }

    public List<ConsoleScreen> getScreens() {
        return screens;
    }

    public void setScreens(List<ConsoleScreen> screens) {
        this.screens = screens;
    }

}
