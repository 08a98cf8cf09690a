/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ExtractRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    protected long requestId;

    protected String nodeId;

    protected String queue;

    protected ExtractStatus status = ExtractStatus.NE;

    protected long startBatchId;

    protected long endBatchId;

    protected String triggerId;

    protected String routerId;

    protected TriggerRouter triggerRouter;

    protected long loadId;

    protected String tableName;

    protected long rows;

    protected long transferredRows;

    protected long lastTransferredBatchId;

    protected long loadedRows;

    protected long lastLoadedBatchId;

    protected long transferredMillis;

    protected long loadedMillis;

    protected long extractedRows;

    protected long extractedMillis;

    protected long parentRequestId;

    protected Date loadedTime;

    protected long numRowsBulkLoaded;

    protected Date createTime;

    protected Date lastUpdateTime;

    public enum ExtractStatus {
        NE, OK
    }

    protected Map<ExtractStatus, Integer> threadIds = new HashMap<>();

    public Integer getThreadId() {
        return threadIds.get(status);
    }

    public Integer getThreadId(ExtractStatus forStatus) {
        return threadIds.get(forStatus);
    }

    public void setThreadId(Integer threadId, ExtractStatus forStatus) {
        threadIds.put(forStatus, threadId);
    }

    public Integer getExtractThreadId() {
        return threadIds.get(ExtractStatus.NE);
    }

    public Integer getLoadThreadId() {
        return threadIds.get(ExtractStatus.OK);
    }

    public TriggerRouter getTriggerRouter() {
        return triggerRouter;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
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

    public ExtractStatus getStatus() {
        return status;
    }

    public void setStatus(ExtractStatus status) {
        this.status = status;
    }

    public long getStartBatchId() {
        return startBatchId;
    }

    public void setStartBatchId(long startBatchId) {
        this.startBatchId = startBatchId;
    }

    public long getEndBatchId() {
        return endBatchId;
    }

    public void setEndBatchId(long endBatchId) {
        this.endBatchId = endBatchId;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(String triggerId) {
        this.triggerId = triggerId;
    }

    public String getRouterId() {
        return routerId;
    }

    public void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    public long getLoadId() {
        return loadId;
    }

    public void setLoadId(long loadId) {
        this.loadId = loadId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public long getRows() {
        return rows;
    }

    public void setRows(long rows) {
        this.rows = rows;
    }

    public long getTransferredRows() {
        return transferredRows;
    }

    public void setTransferredRows(long transferredRows) {
        this.transferredRows = transferredRows;
    }

    public long getLastTransferredBatchId() {
        return lastTransferredBatchId;
    }

    public void setLastTransferredBatchId(long lastTransferredBatchId) {
        this.lastTransferredBatchId = lastTransferredBatchId;
    }

    public long getLoadedRows() {
        return loadedRows;
    }

    public void setLoadedRows(long loadedRows) {
        this.loadedRows = loadedRows;
    }

    public long getLastLoadedBatchId() {
        return lastLoadedBatchId;
    }

    public void setLastLoadedBatchId(long lastLoadedBatchId) {
        this.lastLoadedBatchId = lastLoadedBatchId;
    }

    public long getTransferredMillis() {
        return transferredMillis;
    }

    public void setTransferredMillis(long transferredMillis) {
        this.transferredMillis = transferredMillis;
    }

    public long getLoadedMillis() {
        return loadedMillis;
    }

    public void setLoadedMillis(long loadedMillis) {
        this.loadedMillis = loadedMillis;
    }

    public long getExtractedRows() {
        return extractedRows;
    }

    public void setExtractedRows(long extractedRows) {
        this.extractedRows = extractedRows;
    }

    public long getExtractedMillis() {
        return extractedMillis;
    }

    public void setExtractedMillis(long extractedMillis) {
        this.extractedMillis = extractedMillis;
    }

    public long getParentRequestId() {
        return parentRequestId;
    }

    public void setParentRequestId(long parentRequestId) {
        this.parentRequestId = parentRequestId;
    }

    public Date getLoadedTime() {
        return loadedTime;
    }

    public void setLoadedTime(Date loadedTime) {
        this.loadedTime = loadedTime;
    }

    public long getNumRowsBulkLoaded() {
        return numRowsBulkLoaded;
    }

    public void setNumRowsBulkLoaded(long numRowsBulkLoaded) {
        this.numRowsBulkLoaded = numRowsBulkLoaded;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
