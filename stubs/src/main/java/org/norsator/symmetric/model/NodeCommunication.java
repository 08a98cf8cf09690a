/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public class NodeCommunication implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String nodeId;

    protected String queue = "default";

    protected CommunicationType communicationType;

    protected String lockingServerId;

    protected Date lockTime;

    protected Date lastLockTime;

    protected long lastLockMillis;

    protected long successCount;

    protected long failCount;

    protected long skipCount;

    protected long totalSuccessCount;

    protected long totalFailCount;

    protected long totalSuccessMillis;

    protected long totalFailMillis;

    protected boolean deleteOnUnlock;

    protected Node node;

    public enum CommunicationType {
        PULL, PUSH, FILE_PULL, FILE_PUSH, EXTRACT, OFFLN_PULL, OFFLN_PUSH, COMPARE;
    }

    public boolean isLocked() {
        return lockTime != null;
    }

    public long getAverageSuccessPeriod() {
        return totalSuccessCount > 0 ? totalSuccessMillis / totalSuccessCount : 0;
    }

    public long getAverageFailurePeriod() {
        return totalFailCount > 0 ? totalFailMillis / totalFailCount : 0;
    }

    public String getIdentifier() {
        return nodeId + "-" + queue + "-" + communicationType;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public CommunicationType getCommunicationType() {
        return communicationType;
    }

    public void setCommunicationType(CommunicationType communicationType) {
        this.communicationType = communicationType;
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

    public long getLastLockMillis() {
        return lastLockMillis;
    }

    public void setLastLockMillis(long lastLockMillis) {
        this.lastLockMillis = lastLockMillis;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

    public long getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(long skipCount) {
        this.skipCount = skipCount;
    }

    public long getTotalSuccessCount() {
        return totalSuccessCount;
    }

    public void setTotalSuccessCount(long totalSuccessCount) {
        this.totalSuccessCount = totalSuccessCount;
    }

    public long getTotalFailCount() {
        return totalFailCount;
    }

    public void setTotalFailCount(long totalFailCount) {
        this.totalFailCount = totalFailCount;
    }

    public long getTotalSuccessMillis() {
        return totalSuccessMillis;
    }

    public void setTotalSuccessMillis(long totalSuccessMillis) {
        this.totalSuccessMillis = totalSuccessMillis;
    }

    public long getTotalFailMillis() {
        return totalFailMillis;
    }

    public void setTotalFailMillis(long totalFailMillis) {
        this.totalFailMillis = totalFailMillis;
    }

    public boolean isDeleteOnUnlock() {
        return deleteOnUnlock;
    }

    public void setDeleteOnUnlock(boolean deleteOnUnlock) {
        this.deleteOnUnlock = deleteOnUnlock;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }
}
