package com.norsator.symmetric.console.remote;

import java.io.Serializable;

/**
 * The state of one outgoing batch as a node reports it: the status (a batch Status name), the rows
 * processed so far and the time taken, and the SQL message of an error.
 */
public class BatchStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nodeId;

    private long batchId;

    private String status;

    private long processedRowCount;

    private long processedMillis;

    private String sqlMessage;

    public BatchStatus() {
    }

    public BatchStatus(long batchId, String status, long processedRowCount, long processedMillis) {
        this.batchId = batchId;
        this.status = status;
        this.processedRowCount = processedRowCount;
        this.processedMillis = processedMillis;
    }

    public BatchStatus(long batchId, String status, long processedRowCount, long processedMillis, String sqlMessage) {
        this(batchId, status, processedRowCount, processedMillis);
        this.sqlMessage = sqlMessage;
    }

    /**
     * The node and batch ids joined by a dash, for example "001-4512", as batches name themselves.
     */
    public String getNodeBatchId() {
        return nodeId + "-" + batchId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getProcessedRowCount() {
        return processedRowCount;
    }

    public void setProcessedRowCount(long processedRowCount) {
        this.processedRowCount = processedRowCount;
    }

    public long getProcessedMillis() {
        return processedMillis;
    }

    public void setProcessedMillis(long processedMillis) {
        this.processedMillis = processedMillis;
    }

    public String getSqlMessage() {
        return sqlMessage;
    }

    public void setSqlMessage(String sqlMessage) {
        this.sqlMessage = sqlMessage;
    }

}
