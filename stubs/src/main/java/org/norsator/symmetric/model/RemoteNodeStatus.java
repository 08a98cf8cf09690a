/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Map;

public class RemoteNodeStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String nodeId;

    protected String queue;

    protected Status status = Status.NO_DATA;

    protected long dataProcessed;

    protected long batchesProcessed;

    protected long reloadBatchesProcessed;

    protected boolean complete;

    protected Object failureMessage;

    protected Map<String, Channel> channels;

    public enum Status {
        OFFLINE, BUSY, NOT_AUTHORIZED, REGISTRATION_REQUIRED, SYNC_DISABLED, UNKNOWN_ERROR, DATA_PROCESSED, NO_DATA
    }

    public RemoteNodeStatus() {
    }

    public RemoteNodeStatus(String nodeId, String queue, Map<String, Channel> channels) {
        this.nodeId = nodeId;
        this.queue = queue;
        this.channels = channels;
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

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getDataProcessed() {
        return dataProcessed;
    }

    public void setDataProcessed(long dataProcessed) {
        this.dataProcessed = dataProcessed;
    }

    public long getBatchesProcessed() {
        return batchesProcessed;
    }

    public void setBatchesProcessed(long batchesProcessed) {
        this.batchesProcessed = batchesProcessed;
    }

    public long getReloadBatchesProcessed() {
        return reloadBatchesProcessed;
    }

    public void setReloadBatchesProcessed(long reloadBatchesProcessed) {
        this.reloadBatchesProcessed = reloadBatchesProcessed;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public Object getFailureMessage() {
        return failureMessage;
    }

    public void setFailureMessage(Object failureMessage) {
        this.failureMessage = failureMessage;
    }

    public Map<String, Channel> getChannels() {
        return channels;
    }

    public void setChannels(Map<String, Channel> channels) {
        this.channels = channels;
    }
}
