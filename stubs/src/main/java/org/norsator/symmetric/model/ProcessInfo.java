/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public class ProcessInfo implements Serializable, Comparable<ProcessInfo> {

    private static final long serialVersionUID = 1L;

    protected ProcessInfoKey key;

    protected ProcessStatus status = ProcessStatus.NEW;

    protected long currentDataCount;

    protected long currentRowCount;

    protected long currentBatchId;

    protected long currentBatchCount;

    protected String currentChannelId;

    protected String currentTableName;

    protected long currentLoadId;

    protected boolean bulkLoadFlag;

    protected long totalBatchCount;

    protected long totalDataCount;

    protected Thread thread;

    protected ThreadData threadData;

    protected Date currentBatchStartTime;

    protected Date startTime = new Date();

    protected Date lastStatusChangeTime = new Date();

    protected Date endTime;

    public enum ProcessStatus {
        NEW("New"), QUERYING("Querying"), EXTRACTING("Extracting"), PROCESSING("Processing"), TRANSFERRING("Transferring"),
        LOADING("Loading"), ACKING("Acking"), ERROR("Error"), OK("Ok");

        private final String description;

        ProcessStatus(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    public static class ThreadData implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String threadName;

        private final String stackTrace;

        public ThreadData(String threadName, String stackTrace) {
            this.threadName = threadName;
            this.stackTrace = stackTrace;
        }

        public String getThreadName() {
            return threadName;
        }

        public String getStackTrace() {
            return stackTrace;
        }
    }

    public ProcessInfo() {
        this(new ProcessInfoKey("", "", null));
    }

    public ProcessInfo(ProcessInfoKey key) {
        this.key = key;
        this.thread = Thread.currentThread();
    }

    public void setStatus(ProcessStatus status) {
        this.status = status;
        this.lastStatusChangeTime = new Date();
        if (status == ProcessStatus.OK || status == ProcessStatus.ERROR) {
            this.endTime = new Date();
        }
    }

    public void incrementCurrentDataCount() {
        currentDataCount++;
        totalDataCount++;
    }

    public void incrementBatchCount() {
        currentBatchCount++;
        totalBatchCount++;
    }

    public String getSourceNodeId() {
        return key.getSourceNodeId();
    }

    public String getTargetNodeId() {
        return key.getTargetNodeId();
    }

    public ProcessType getProcessType() {
        return key.getProcessType();
    }

    public String getQueue() {
        return key.getQueue();
    }

    @Override
    public int compareTo(ProcessInfo other) {
        return startTime.compareTo(other.startTime);
    }

    @Override
    public String toString() {
        return key + " " + status;
    }

    public ProcessInfoKey getKey() {
        return key;
    }

    public void setKey(ProcessInfoKey key) {
        this.key = key;
    }

    public ProcessStatus getStatus() {
        return status;
    }

    public long getCurrentDataCount() {
        return currentDataCount;
    }

    public void setCurrentDataCount(long currentDataCount) {
        this.currentDataCount = currentDataCount;
    }

    public long getCurrentRowCount() {
        return currentRowCount;
    }

    public void setCurrentRowCount(long currentRowCount) {
        this.currentRowCount = currentRowCount;
    }

    public long getCurrentBatchId() {
        return currentBatchId;
    }

    public void setCurrentBatchId(long currentBatchId) {
        this.currentBatchId = currentBatchId;
    }

    public long getCurrentBatchCount() {
        return currentBatchCount;
    }

    public void setCurrentBatchCount(long currentBatchCount) {
        this.currentBatchCount = currentBatchCount;
    }

    public String getCurrentChannelId() {
        return currentChannelId;
    }

    public void setCurrentChannelId(String currentChannelId) {
        this.currentChannelId = currentChannelId;
    }

    public String getCurrentTableName() {
        return currentTableName;
    }

    public void setCurrentTableName(String currentTableName) {
        this.currentTableName = currentTableName;
    }

    public long getCurrentLoadId() {
        return currentLoadId;
    }

    public void setCurrentLoadId(long currentLoadId) {
        this.currentLoadId = currentLoadId;
    }

    public boolean isBulkLoadFlag() {
        return bulkLoadFlag;
    }

    public void setBulkLoadFlag(boolean bulkLoadFlag) {
        this.bulkLoadFlag = bulkLoadFlag;
    }

    public long getTotalBatchCount() {
        return totalBatchCount;
    }

    public void setTotalBatchCount(long totalBatchCount) {
        this.totalBatchCount = totalBatchCount;
    }

    public long getTotalDataCount() {
        return totalDataCount;
    }

    public void setTotalDataCount(long totalDataCount) {
        this.totalDataCount = totalDataCount;
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public ThreadData getThreadData() {
        return threadData;
    }

    public void setThreadData(ThreadData threadData) {
        this.threadData = threadData;
    }

    public Date getCurrentBatchStartTime() {
        return currentBatchStartTime;
    }

    public void setCurrentBatchStartTime(Date currentBatchStartTime) {
        this.currentBatchStartTime = currentBatchStartTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getLastStatusChangeTime() {
        return lastStatusChangeTime;
    }

    public void setLastStatusChangeTime(Date lastStatusChangeTime) {
        this.lastStatusChangeTime = lastStatusChangeTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
