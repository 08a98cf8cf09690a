/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.IStatisticService;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.symmetric.statistic.HostStats;
import org.norsator.symmetric.statistic.JobStats;

/**
 * Statistics of past periods. This stand-in records none, so each period is empty.
 */
public class StatisticService extends AbstractService implements IStatisticService {

    public StatisticService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public TreeMap<Date, Map<String, ChannelStats>> getChannelStatsForPeriod(Date start, Date end, String nodeId, int periodSizeInMinutes) {
        TreeMap<Date, Map<String, ChannelStats>> map = new TreeMap<>();
        long period = Math.max(1, periodSizeInMinutes) * 60000L;
        for (long time = start.getTime() - start.getTime() % period; time < end.getTime(); time += period) {
            map.put(new Date(time), new TreeMap<>());
        }
        return map;
    }

    @Override
    public TreeMap<Date, HostStats> getHostStatsForPeriod(Date start, Date end, String nodeId, int periodSizeInMinutes) {
        TreeMap<Date, HostStats> map = new TreeMap<>();
        long period = Math.max(1, periodSizeInMinutes) * 60000L;
        for (long time = start.getTime() - start.getTime() % period; time < end.getTime(); time += period) {
            map.put(new Date(time), new HostStats(nodeId, null, new Date(time), new Date(time + period)));
        }
        return map;
    }

    @Override
    public List<HostStats> getHostStatsForPeriod(Date start, Date end, String nodeId) {
        return new ArrayList<>();
    }

    @Override
    public List<JobStats> getJobStatsForPeriod(Date start, Date end, String nodeId) {
        return new ArrayList<>();
    }

    @Override
    public Date getMinNodeStats(String nodeId) {
        return null;
    }
}
