/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public class Lock implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String lockAction;

    protected String lockType;

    protected String lockingServerId;

    protected Date lockTime;

    protected Date lastLockTime;

    protected String lastLockingServerId;

    protected int sharedCount;

    protected boolean sharedEnable;

    public boolean isStopped() {
        return "STOP".equals(lockType) && lockTime != null;
    }

    public boolean isLockedByOther(String serverId) {
        return lockTime != null && lockingServerId != null && !lockingServerId.equals(serverId);
    }

    public String getLockAction() {
        return lockAction;
    }

    public void setLockAction(String lockAction) {
        this.lockAction = lockAction;
    }

    public String getLockType() {
        return lockType;
    }

    public void setLockType(String lockType) {
        this.lockType = lockType;
    }

    public String getLockingServerId() {
        return lockingServerId;
    }

    public void setLockingServerId(String lockingServerId) {
        this.lockingServerId = lockingServerId;
    }

    public Date getLockTime() {
        return lockTime;
    }

    public void setLockTime(Date lockTime) {
        this.lockTime = lockTime;
    }

    public Date getLastLockTime() {
        return lastLockTime;
    }

    public void setLastLockTime(Date lastLockTime) {
        this.lastLockTime = lastLockTime;
    }

    public String getLastLockingServerId() {
        return lastLockingServerId;
    }

    public void setLastLockingServerId(String lastLockingServerId) {
        this.lastLockingServerId = lastLockingServerId;
    }

    public int getSharedCount() {
        return sharedCount;
    }

    public void setSharedCount(int sharedCount) {
        this.sharedCount = sharedCount;
    }

    public boolean isSharedEnable() {
        return sharedEnable;
    }

    public void setSharedEnable(boolean sharedEnable) {
        this.sharedEnable = sharedEnable;
    }
}
