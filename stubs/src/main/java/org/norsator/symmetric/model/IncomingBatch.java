/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.util.Date;

public class IncomingBatch extends AbstractBatch {

    private static final long serialVersionUID = 1L;

    protected long failedRowNumber;

    protected Date startTime;

    protected boolean retry;

    protected boolean persistable = true;

    public IncomingBatch() {
    }

    public IncomingBatch(org.norsator.symmetric.io.data.Batch batch) {
        this.batchId = batch.getBatchId();
        this.nodeId = batch.getSourceNodeId();
        this.channelId = batch.getChannelId();
        this.commonFlag = batch.isCommon();
        this.status = Status.LD;
        this.startTime = new Date();
        this.createTime = new Date();
    }

    public long getFailedRowNumber() {
        return failedRowNumber;
    }

    public void setFailedRowNumber(long failedRowNumber) {
        this.failedRowNumber = failedRowNumber;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public boolean isPersistable() {
        return persistable;
    }

    public void setPersistable(boolean persistable) {
        this.persistable = persistable;
    }
}
