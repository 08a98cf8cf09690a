/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public class TableReloadStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int loadId;

    protected String sourceNodeId;

    protected String targetNodeId;

    protected Date startTime;

    protected Date endTime;

    protected long startDataBatchId;

    protected long endDataBatchId;

    protected int setupBatchCount;

    protected int dataBatchCount;

    protected int finalizeBatchCount;

    protected int setupBatchLoaded;

    protected int dataBatchLoaded;

    protected int finalizeBatchLoaded;

    protected int totalBatchCount;

    protected int totalBatchLoaded;

    protected int tableCount;

    protected long rowsLoaded;

    protected long rowsCount;

    protected boolean completed;

    protected boolean cancelled;

    protected boolean errorFlag;

    protected String sqlState;

    protected int sqlCode;

    protected String sqlMessage;

    protected long numBatchesBulkLoaded;

    protected long numRowsBulkLoaded;

    protected boolean fullLoad;

    protected Date lastUpdateTime;

    protected String lastUpdatedBy;

    public int getLoadId() {
        return loadId;
    }

    public void setLoadId(int loadId) {
        this.loadId = loadId;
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

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public long getStartDataBatchId() {
        return startDataBatchId;
    }

    public void setStartDataBatchId(long startDataBatchId) {
        this.startDataBatchId = startDataBatchId;
    }

    public long getEndDataBatchId() {
        return endDataBatchId;
    }

    public void setEndDataBatchId(long endDataBatchId) {
        this.endDataBatchId = endDataBatchId;
    }

    public int getSetupBatchCount() {
        return setupBatchCount;
    }

    public void setSetupBatchCount(int setupBatchCount) {
        this.setupBatchCount = setupBatchCount;
    }

    public int getDataBatchCount() {
        return dataBatchCount;
    }

    public void setDataBatchCount(int dataBatchCount) {
        this.dataBatchCount = dataBatchCount;
    }

    public int getFinalizeBatchCount() {
        return finalizeBatchCount;
    }

    public void setFinalizeBatchCount(int finalizeBatchCount) {
        this.finalizeBatchCount = finalizeBatchCount;
    }

    public int getSetupBatchLoaded() {
        return setupBatchLoaded;
    }

    public void setSetupBatchLoaded(int setupBatchLoaded) {
        this.setupBatchLoaded = setupBatchLoaded;
    }

    public int getDataBatchLoaded() {
        return dataBatchLoaded;
    }

    public void setDataBatchLoaded(int dataBatchLoaded) {
        this.dataBatchLoaded = dataBatchLoaded;
    }

    public int getFinalizeBatchLoaded() {
        return finalizeBatchLoaded;
    }

    public void setFinalizeBatchLoaded(int finalizeBatchLoaded) {
        this.finalizeBatchLoaded = finalizeBatchLoaded;
    }

    public int getTotalBatchCount() {
        return totalBatchCount;
    }

    public void setTotalBatchCount(int totalBatchCount) {
        this.totalBatchCount = totalBatchCount;
    }

    public int getTotalBatchLoaded() {
        return totalBatchLoaded;
    }

    public void setTotalBatchLoaded(int totalBatchLoaded) {
        this.totalBatchLoaded = totalBatchLoaded;
    }

    public int getTableCount() {
        return tableCount;
    }

    public void setTableCount(int tableCount) {
        this.tableCount = tableCount;
    }

    public long getRowsLoaded() {
        return rowsLoaded;
    }

    public void setRowsLoaded(long rowsLoaded) {
        this.rowsLoaded = rowsLoaded;
    }

    public long getRowsCount() {
        return rowsCount;
    }

    public void setRowsCount(long rowsCount) {
        this.rowsCount = rowsCount;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isErrorFlag() {
        return errorFlag;
    }

    public void setErrorFlag(boolean errorFlag) {
        this.errorFlag = errorFlag;
    }

    public String getSqlState() {
        return sqlState;
    }

    public void setSqlState(String sqlState) {
        this.sqlState = sqlState;
    }

    public int getSqlCode() {
        return sqlCode;
    }

    public void setSqlCode(int sqlCode) {
        this.sqlCode = sqlCode;
    }

    public String getSqlMessage() {
        return sqlMessage;
    }

    public void setSqlMessage(String sqlMessage) {
        this.sqlMessage = sqlMessage;
    }

    public long getNumBatchesBulkLoaded() {
        return numBatchesBulkLoaded;
    }

    public void setNumBatchesBulkLoaded(long numBatchesBulkLoaded) {
        this.numBatchesBulkLoaded = numBatchesBulkLoaded;
    }

    public long getNumRowsBulkLoaded() {
        return numRowsBulkLoaded;
    }

    public void setNumRowsBulkLoaded(long numRowsBulkLoaded) {
        this.numRowsBulkLoaded = numRowsBulkLoaded;
    }

    public boolean isFullLoad() {
        return fullLoad;
    }

    public void setFullLoad(boolean fullLoad) {
        this.fullLoad = fullLoad;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }
}
