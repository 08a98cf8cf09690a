/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.symmetric.statistic.HostStats;
import org.norsator.symmetric.statistic.JobStats;

public interface IStatisticService {

    void save(ChannelStats stats);

    void save(HostStats stats);

    void save(JobStats stats);

    TreeMap<Date, Map<String, ChannelStats>> getChannelStatsForPeriod(Date start, Date end, String nodeId, int periodSizeInMinutes);

    TreeMap<Date, HostStats> getHostStatsForPeriod(Date start, Date end, String nodeId, int periodSizeInMinutes);

    List<HostStats> getHostStatsForPeriod(Date start, Date end, String nodeId);

    List<JobStats> getJobStatsForPeriod(Date start, Date end, String nodeId);

    Date getMinNodeStats(String nodeId);
}
