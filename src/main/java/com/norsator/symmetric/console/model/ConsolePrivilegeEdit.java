/*
 * Represents one editable privilege entry that ties a privilege id to a screen and tab, together
 * with display ids for both and read and write flags. Equality and hashing look only at
 * privilegeId, displayScreenId and displayTabId, so two entries that differ only in screenId,
 * tabId or the flags count as equal in sets and maps. Changing one of those three fields while the
 * object sits in a hash-based collection changes its hash, and the collection may then fail to
 * find it.
 */
package com.norsator.symmetric.console.model;

import java.io.Serializable;

public class ConsolePrivilegeEdit implements Serializable {

    private static final long serialVersionUID = 1L;

    private String privilegeId;
    private String displayTabId;
    private String displayScreenId;
    private String screenId;
    private String tabId;
    private boolean readFlag;
    private boolean writeFlag;

    /**
     * The arguments come in a different order from the fields: display tab first, then display
     * screen, then the privilege id. Swapping two string arguments compiles but stores values in
     * the wrong fields.
     */
    public ConsolePrivilegeEdit(String displayTabId, String displayScreenId, String privilegeIdSet, String screenId, String tabId,
            boolean readStatus, boolean writeStatus) {
        privilegeId = privilegeIdSet;
        this.displayTabId = displayTabId;
        this.displayScreenId = displayScreenId;
        this.screenId = screenId;
        this.tabId = tabId;
        readFlag = readStatus;
        writeFlag = writeStatus;
    }

    public void setDisplayTabId(String displayTabId) {
        this.displayTabId = displayTabId;
    }

    public String getDisplayTabId() {
        return displayTabId;
    }

    public void setDisplayScreenId(String displayScreenId) {
        this.displayScreenId = displayScreenId;
    }

    public String getDisplayScreenId() {
        return displayScreenId;
    }

    public void setScreenId(String screenCheck) {
        screenId = screenCheck;
    }

    public String getScreenId() {
        return screenId;
    }

    public void setTabId(String tabCheck) {
        tabId = tabCheck;
    }

    public String getTabId() {
        return tabId;
    }

    public void setPrivilegeId(String privilegeId) {
        this.privilegeId = privilegeId;
    }

    public String getPrivilegeId() {
        return privilegeId;
    }

    public boolean isReadFlag() {
        return readFlag;
    }

    public void setReadFlag(boolean readFlag) {
        this.readFlag = readFlag;
    }

    public boolean isWriteFlag() {
        return writeFlag;
    }

    public void setWriteFlag(boolean writeFlag) {
        this.writeFlag = writeFlag;
    }

    /**
     * Uses the same three fields as equals, so equal objects always hash alike. A null field adds
     * 0, and the multiply-by-31 steps wrap silently on int overflow.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((privilegeId == null) ? 0 : privilegeId.hashCode());
        result = prime * result + ((displayScreenId == null) ? 0 : displayScreenId.hashCode());
        result = prime * result + ((displayTabId == null) ? 0 : displayTabId.hashCode());
        return result;
    }

    /**
     * Compares with getClass rather than instanceof, so an instance of a subclass is never equal
     * to a base instance. A null field matches only another null in the same field.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ConsolePrivilegeEdit other = (ConsolePrivilegeEdit) obj;
        if (privilegeId == null) {
            if (other.privilegeId != null)
                return false;
        } else if (!privilegeId.equals(other.privilegeId))
            return false;
        if (displayScreenId == null) {
            if (other.displayScreenId != null)
                return false;
        } else if (!displayScreenId.equals(other.displayScreenId))
            return false;
        if (displayTabId == null) {
            if (other.displayTabId != null)
                return false;
        } else if (!displayTabId.equals(other.displayTabId))
            return false;
        return true;
    }
    
}
