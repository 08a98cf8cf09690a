/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Objects;

public class ProcessInfoKey implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String sourceNodeId;

    protected String queue;

    protected String targetNodeId;

    protected ProcessType processType;

    protected String channelId;

    protected long loadId;

    public ProcessInfoKey() {
    }

    public ProcessInfoKey(String sourceNodeId, String targetNodeId, ProcessType processType) {
        this(sourceNodeId, null, targetNodeId, processType);
    }

    public ProcessInfoKey(String sourceNodeId, String queue, String targetNodeId, ProcessType processType) {
        this.sourceNodeId = sourceNodeId;
        this.queue = queue;
        this.targetNodeId = targetNodeId;
        this.processType = processType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ProcessInfoKey)) {
            return false;
        }
        ProcessInfoKey other = (ProcessInfoKey) obj;
        return Objects.equals(sourceNodeId, other.sourceNodeId) && Objects.equals(queue, other.queue)
                && Objects.equals(targetNodeId, other.targetNodeId) && processType == other.processType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceNodeId, queue, targetNodeId, processType);
    }

    @Override
    public String toString() {
        return processType + " " + sourceNodeId + " " + targetNodeId + " " + queue;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public void setSourceNodeId(String sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public void setTargetNodeId(String targetNodeId) {
        this.targetNodeId = targetNodeId;
    }

    public ProcessType getProcessType() {
        return processType;
    }

    public void setProcessType(ProcessType processType) {
        this.processType = processType;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public long getLoadId() {
        return loadId;
    }

    public void setLoadId(long loadId) {
        this.loadId = loadId;
    }
}
