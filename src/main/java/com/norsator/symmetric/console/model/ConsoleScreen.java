/*
 * Pairs a screen id with a list of privilege ids; the list reference is kept as passed, with no
 * copy, so later changes to that list show through getPrivileges.
 */
package com.norsator.symmetric.console.model;

import java.io.Serializable;
import java.util.List;

/**
 * One console screen and the privileges that guard it.
 */
public class ConsoleScreen implements Serializable {

    private static final long serialVersionUID = 1L;

    private String screenId;

    private List<String> privileges;

    public ConsoleScreen(String screenId, List<String> privileges) {
        this.screenId = screenId;
        this.privileges = privileges;
    }

    public String getScreenId() {
        return screenId;
    }

    public List<String> getPrivileges() {
        return privileges;
    }

}
