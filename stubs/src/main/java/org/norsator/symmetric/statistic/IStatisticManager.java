/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.statistic;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfoKey;

/**
 * Counts what the engine does, per channel, host and job, and tracks its running processes.
 */
public interface IStatisticManager {

    ProcessInfo newProcessInfo(ProcessInfoKey key);

    List<ProcessInfo> getProcessInfos();

    List<ProcessInfo> getProcessInfosThatHaveDoneWork();

    Map<String, ChannelStats> getWorkingChannelStats();

    HostStats getWorkingHostStats();

    List<JobStats> getWorkingJobStats();

    void incrementDataExtracted(String channelId, long count);

    void incrementDataBytesExtracted(String channelId, long count);

    void incrementDataLoaded(String channelId, long count);

    void incrementDataBytesLoaded(String channelId, long count);

    void incrementDataLoadedErrors(String channelId, long count);

    void incrementPurgedBatchOutgoingRows(long count);

    void incrementPurgedBatchIncomingRows(long count);

    void incrementPurgedStrandedDataRows(long count);

    void incrementPurgedExpiredDataRows(long count);

    void addJobStats(JobStats stats);

    void flush();

    TreeMap<Date, Map<String, ChannelStats>> getNodeStatsForPeriod(Date start, Date end, String nodeId, int periodSizeInMinutes);
}
