/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.statistic;

import java.util.Date;

/**
 * What one host did during one period.
 */
public class HostStats {

    protected String nodeId;

    protected String hostName;

    protected Date startTime;

    protected Date endTime;

    protected long nodesPulled;

    protected long totalNodesPullTime;

    protected long nodesPushed;

    protected long totalNodesPushTime;

    protected long nodesRejected;

    protected long nodesRegistered;

    protected long nodesLoaded;

    protected long nodesDisabled;

    protected long purgedDataRows;

    protected long purgedDataEventRows;

    protected long purgedBatchOutgoingRows;

    protected long purgedBatchIncomingRows;

    protected long purgedStrandedDataRows;

    protected long purgedExpiredDataRows;

    protected long triggersCreatedCount;

    protected long triggersRebuiltCount;

    protected long triggersRemovedCount;

    public HostStats() {
    }

    public HostStats(String nodeId, String hostName, Date startTime, Date endTime) {
        this.nodeId = nodeId;
        this.hostName = hostName;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public void add(HostStats stats) {
        nodesPulled += stats.nodesPulled;
        totalNodesPullTime += stats.totalNodesPullTime;
        nodesPushed += stats.nodesPushed;
        totalNodesPushTime += stats.totalNodesPushTime;
        nodesRejected += stats.nodesRejected;
        nodesRegistered += stats.nodesRegistered;
        nodesLoaded += stats.nodesLoaded;
        nodesDisabled += stats.nodesDisabled;
        purgedDataRows += stats.purgedDataRows;
        purgedDataEventRows += stats.purgedDataEventRows;
        purgedBatchOutgoingRows += stats.purgedBatchOutgoingRows;
        purgedBatchIncomingRows += stats.purgedBatchIncomingRows;
        purgedStrandedDataRows += stats.purgedStrandedDataRows;
        purgedExpiredDataRows += stats.purgedExpiredDataRows;
        triggersCreatedCount += stats.triggersCreatedCount;
        triggersRebuiltCount += stats.triggersRebuiltCount;
        triggersRemovedCount += stats.triggersRemovedCount;
    }

    public void incrementPurgedBatchOutgoingRows(long count) {
        purgedBatchOutgoingRows += count;
    }

    public void incrementPurgedBatchIncomingRows(long count) {
        purgedBatchIncomingRows += count;
    }

    public void incrementPurgedStrandedDataRows(long count) {
        purgedStrandedDataRows += count;
    }

    public void incrementPurgedExpiredDataRows(long count) {
        purgedExpiredDataRows += count;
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

    public long getNodesPulled() {
        return nodesPulled;
    }

    public long getTotalNodesPullTime() {
        return totalNodesPullTime;
    }

    public long getNodesPushed() {
        return nodesPushed;
    }

    public long getTotalNodesPushTime() {
        return totalNodesPushTime;
    }

    public long getNodesRejected() {
        return nodesRejected;
    }

    public long getNodesRegistered() {
        return nodesRegistered;
    }

    public long getNodesLoaded() {
        return nodesLoaded;
    }

    public long getNodesDisabled() {
        return nodesDisabled;
    }

    public long getPurgedDataRows() {
        return purgedDataRows;
    }

    public long getPurgedDataEventRows() {
        return purgedDataEventRows;
    }

    public long getPurgedBatchOutgoingRows() {
        return purgedBatchOutgoingRows;
    }

    public long getPurgedBatchIncomingRows() {
        return purgedBatchIncomingRows;
    }

    public long getPurgedStrandedDataRows() {
        return purgedStrandedDataRows;
    }

    public long getPurgedExpiredDataRows() {
        return purgedExpiredDataRows;
    }

    public long getTriggersCreatedCount() {
        return triggersCreatedCount;
    }

    public long getTriggersRebuiltCount() {
        return triggersRebuiltCount;
    }

    public long getTriggersRemovedCount() {
        return triggersRemovedCount;
    }

}
