/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.statistic;

import java.util.Date;

/**
 * What one channel moved during one period.
 */
public class ChannelStats {

    protected String nodeId;

    protected String hostName;

    protected String channelId;

    protected Date startTime;

    protected Date endTime;

    protected long dataRouted;

    protected long dataUnRouted;

    protected long dataEventInserted;

    protected long dataExtracted;

    protected long dataBytesExtracted;

    protected long dataExtractedErrors;

    protected long dataSent;

    protected long dataBytesSent;

    protected long dataSentErrors;

    protected long dataLoaded;

    protected long dataBytesLoaded;

    protected long dataLoadedErrors;

    protected long dataLoadedOutgoing;

    protected long dataBytesLoadedOutgoing;

    public ChannelStats() {
    }

    public ChannelStats(String nodeId, String hostName, Date startTime, Date endTime, String channelId) {
        this.nodeId = nodeId;
        this.hostName = hostName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.channelId = channelId;
    }

    public void add(ChannelStats stats) {
        dataRouted += stats.dataRouted;
        dataUnRouted += stats.dataUnRouted;
        dataEventInserted += stats.dataEventInserted;
        dataExtracted += stats.dataExtracted;
        dataBytesExtracted += stats.dataBytesExtracted;
        dataExtractedErrors += stats.dataExtractedErrors;
        dataSent += stats.dataSent;
        dataBytesSent += stats.dataBytesSent;
        dataSentErrors += stats.dataSentErrors;
        dataLoaded += stats.dataLoaded;
        dataBytesLoaded += stats.dataBytesLoaded;
        dataLoadedErrors += stats.dataLoadedErrors;
        dataLoadedOutgoing += stats.dataLoadedOutgoing;
        dataBytesLoadedOutgoing += stats.dataBytesLoadedOutgoing;
    }

    public void incrementDataExtracted(long count) {
        dataExtracted += count;
    }

    public void incrementDataBytesExtracted(long count) {
        dataBytesExtracted += count;
    }

    public void incrementDataLoaded(long count) {
        dataLoaded += count;
    }

    public void incrementDataBytesLoaded(long count) {
        dataBytesLoaded += count;
    }

    public void incrementDataLoadedErrors(long count) {
        dataLoadedErrors += count;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getHostName() {
        return hostName;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public long getDataRouted() {
        return dataRouted;
    }

    public long getDataUnRouted() {
        return dataUnRouted;
    }

    public long getDataEventInserted() {
        return dataEventInserted;
    }

    public long getDataExtracted() {
        return dataExtracted;
    }

    public long getDataBytesExtracted() {
        return dataBytesExtracted;
    }

    public long getDataExtractedErrors() {
        return dataExtractedErrors;
    }

    public long getDataSent() {
        return dataSent;
    }

    public long getDataBytesSent() {
        return dataBytesSent;
    }

    public long getDataSentErrors() {
        return dataSentErrors;
    }

    public long getDataLoaded() {
        return dataLoaded;
    }

    public long getDataBytesLoaded() {
        return dataBytesLoaded;
    }

    public long getDataLoadedErrors() {
        return dataLoadedErrors;
    }

    public long getDataLoadedOutgoing() {
        return dataLoadedOutgoing;
    }

    public long getDataBytesLoadedOutgoing() {
        return dataBytesLoadedOutgoing;
    }
}
