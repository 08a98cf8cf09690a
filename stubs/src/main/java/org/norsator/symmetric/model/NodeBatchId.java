/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Objects;

public class NodeBatchId implements Serializable {

    private static final long serialVersionUID = 1L;

    protected long batchId;

    protected String nodeId;

    public NodeBatchId() {
    }

    public NodeBatchId(long batchId, String nodeId) {
        this.batchId = batchId;
        this.nodeId = nodeId;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NodeBatchId && batchId == ((NodeBatchId) obj).batchId && Objects.equals(nodeId, ((NodeBatchId) obj).nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(batchId, nodeId);
    }

    @Override
    public String toString() {
        return nodeId + "-" + batchId;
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
}
