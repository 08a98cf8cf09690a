/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;

public class Batch implements Serializable {

    private static final long serialVersionUID = 1L;

    protected long batchId;

    protected String nodeId;

    protected String channelId;

    protected long loadId;

    public Batch() {
    }

    public Batch(long batchId, String nodeId, String channelId) {
        this.batchId = batchId;
        this.nodeId = nodeId;
        this.channelId = channelId;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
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
