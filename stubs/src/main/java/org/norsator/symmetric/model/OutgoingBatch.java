/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.util.Date;

public class OutgoingBatch extends AbstractBatch {

    private static final long serialVersionUID = 1L;

    protected boolean extractJobFlag;

    protected Date extractStartTime;

    protected Date transferStartTime;

    protected Date loadStartTime;

    protected String threadId;

    public OutgoingBatch() {
    }

    public OutgoingBatch(String nodeId, String channelId, Status status) {
        this.nodeId = nodeId;
        this.channelId = channelId;
        this.status = status;
        this.createTime = new Date();
    }

    /**
     * Clears the row counts by type that an extract gathered; the total data row count stays.
     */
    public void revertStatsOnError() {
        dataInsertRowCount = 0;
        dataUpdateRowCount = 0;
        dataDeleteRowCount = 0;
        otherRowCount = 0;
        reloadRowCount = 0;
        extractRowCount = 0;
        extractInsertRowCount = 0;
        extractUpdateRowCount = 0;
        extractDeleteRowCount = 0;
    }

    public boolean isExtractJobFlag() {
        return extractJobFlag;
    }

    public void setExtractJobFlag(boolean extractJobFlag) {
        this.extractJobFlag = extractJobFlag;
    }

    public Date getExtractStartTime() {
        return extractStartTime;
    }

    public void setExtractStartTime(Date extractStartTime) {
        this.extractStartTime = extractStartTime;
    }

    public Date getTransferStartTime() {
        return transferStartTime;
    }

    public void setTransferStartTime(Date transferStartTime) {
        this.transferStartTime = transferStartTime;
    }

    public Date getLoadStartTime() {
        return loadStartTime;
    }

    public void setLoadStartTime(Date loadStartTime) {
        this.loadStartTime = loadStartTime;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }
}
