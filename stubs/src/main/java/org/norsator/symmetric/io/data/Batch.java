/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data;

import java.util.Date;

import org.norsator.db.util.BinaryEncoding;
import org.norsator.util.Statistics;

/**
 * The batch a reader hands to a writer: its id, channel, nodes and encoding.
 */
public class Batch {

    public enum BatchType {
        EXTRACT, LOAD
    }

    protected BatchType batchType;

    protected long batchId;

    protected String channelId;

    protected BinaryEncoding binaryEncoding;

    protected String sourceNodeId;

    protected String targetNodeId;

    protected boolean common;

    protected boolean ignored;

    protected boolean bulkLoaderFlag;

    protected Date startTime = new Date();

    protected Statistics statistics = new Statistics();

    public Batch(BatchType batchType, long batchId, String channelId, BinaryEncoding binaryEncoding, String sourceNodeId,
            String targetNodeId, boolean common) {
        this.batchType = batchType;
        this.batchId = batchId;
        this.channelId = channelId;
        this.binaryEncoding = binaryEncoding;
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
        this.common = common;
    }

    public BatchType getBatchType() {
        return batchType;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public BinaryEncoding getBinaryEncoding() {
        return binaryEncoding;
    }

    public void setBinaryEncoding(BinaryEncoding binaryEncoding) {
        this.binaryEncoding = binaryEncoding;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public void setSourceNodeId(String sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public void setTargetNodeId(String targetNodeId) {
        this.targetNodeId = targetNodeId;
    }

    public boolean isCommon() {
        return common;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public boolean isBulkLoaderFlag() {
        return bulkLoaderFlag;
    }

    public void setBulkLoaderFlag(boolean bulkLoaderFlag) {
        this.bulkLoaderFlag = bulkLoaderFlag;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Where the batch's staged files live: under "common" for a batch shared by all nodes, else
     * under the node the batch goes to (extract) or comes from (load).
     */
    public String getStagedLocation() {
        if (common) {
            return "common";
        }
        return batchType == BatchType.EXTRACT ? targetNodeId : sourceNodeId;
    }

    public String getNodeBatchId() {
        return (batchType == BatchType.EXTRACT ? targetNodeId : sourceNodeId) + "-" + batchId;
    }

    @Override
    public String toString() {
        return getNodeBatchId();
    }
}
