/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.statistic;

import java.util.Date;

/**
 * One run of a job.
 */
public class JobStats {

    protected String jobName;

    protected String nodeId;

    protected String hostName;

    protected Date startTime;

    protected Date endTime;

    protected long processedCount;

    protected String targetNodeId;

    protected int targetNodeCount;

    protected boolean errorFlag;

    protected String errorMessage;

    public JobStats(String jobName, String nodeId, String hostName, Date startTime, Date endTime, long processedCount) {
        this.jobName = jobName;
        this.nodeId = nodeId;
        this.hostName = hostName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.processedCount = processedCount;
    }

    public String getJobName() {
        return jobName;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getHostName() {
        return hostName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getProcessedCount() {
        return processedCount;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public int getTargetNodeCount() {
        return targetNodeCount;
    }

    public boolean isErrorFlag() {
        return errorFlag;
    }

    public void setErrorFlag(boolean errorFlag) {
        this.errorFlag = errorFlag;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
