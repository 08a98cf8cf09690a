/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public class BatchSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String nodeId;

    protected String channel;

    protected String status;

    protected int batchCount;

    protected long dataCount;

    protected long insertCount;

    protected long updateCount;

    protected long deleteCount;

    protected long otherCount;

    protected long reloadCount;

    protected long totalBytes;

    protected long totalMillis;

    protected long routerMillis;

    protected long extractMillis;

    protected long transferMillis;

    protected long loadMillis;

    protected Date oldestBatchCreateTime;

    protected Date lastBatchUpdateTime;

    protected String errorFlag;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(int batchCount) {
        this.batchCount = batchCount;
    }

    public long getDataCount() {
        return dataCount;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    public long getInsertCount() {
        return insertCount;
    }

    public void setInsertCount(long insertCount) {
        this.insertCount = insertCount;
    }

    public long getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(long updateCount) {
        this.updateCount = updateCount;
    }

    public long getDeleteCount() {
        return deleteCount;
    }

    public void setDeleteCount(long deleteCount) {
        this.deleteCount = deleteCount;
    }

    public long getOtherCount() {
        return otherCount;
    }

    public void setOtherCount(long otherCount) {
        this.otherCount = otherCount;
    }

    public long getReloadCount() {
        return reloadCount;
    }

    public void setReloadCount(long reloadCount) {
        this.reloadCount = reloadCount;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getTotalMillis() {
        return totalMillis;
    }

    public void setTotalMillis(long totalMillis) {
        this.totalMillis = totalMillis;
    }

    public long getRouterMillis() {
        return routerMillis;
    }

    public void setRouterMillis(long routerMillis) {
        this.routerMillis = routerMillis;
    }

    public long getExtractMillis() {
        return extractMillis;
    }

    public void setExtractMillis(long extractMillis) {
        this.extractMillis = extractMillis;
    }

    public long getTransferMillis() {
        return transferMillis;
    }

    public void setTransferMillis(long transferMillis) {
        this.transferMillis = transferMillis;
    }

    public long getLoadMillis() {
        return loadMillis;
    }

    public void setLoadMillis(long loadMillis) {
        this.loadMillis = loadMillis;
    }

    public Date getOldestBatchCreateTime() {
        return oldestBatchCreateTime;
    }

    public void setOldestBatchCreateTime(Date oldestBatchCreateTime) {
        this.oldestBatchCreateTime = oldestBatchCreateTime;
    }

    public Date getLastBatchUpdateTime() {
        return lastBatchUpdateTime;
    }

    public void setLastBatchUpdateTime(Date lastBatchUpdateTime) {
        this.lastBatchUpdateTime = lastBatchUpdateTime;
    }

    public String getErrorFlag() {
        return errorFlag;
    }

    public void setErrorFlag(String errorFlag) {
        this.errorFlag = errorFlag;
    }
}
