/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.statistic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfoKey;
import org.norsator.util.AppUtils;

/**
 * Keeps the statistics of the current period and the running processes in memory. A flush saves
 * the period's statistics through the statistic service and starts a new period; a job run is
 * saved as it is added. By period, a node's statistics are the sum of its channels, under its node id.
 */
public class StatisticManager implements IStatisticManager, ISymmetricEngineAware {

    protected ISymmetricEngine symmetricEngine;

    protected Map<ProcessInfoKey, ProcessInfo> processInfos = new ConcurrentHashMap<>();

    protected Map<String, ChannelStats> channelStats = new ConcurrentHashMap<>();

    protected HostStats hostStats = new HostStats();

    protected List<JobStats> jobStats = new ArrayList<>();

    protected Date periodStart = new Date();

    protected boolean hostStatsRecorded;

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.symmetricEngine = engine;
    }

    @Override
    public ProcessInfo newProcessInfo(ProcessInfoKey key) {
        ProcessInfo info = new ProcessInfo(key);
        processInfos.put(key, info);
        return info;
    }

    @Override
    public List<ProcessInfo> getProcessInfos() {
        return new ArrayList<>(processInfos.values());
    }

    @Override
    public List<ProcessInfo> getProcessInfosThatHaveDoneWork() {
        List<ProcessInfo> infos = new ArrayList<>();
        for (ProcessInfo info : processInfos.values()) {
            if (info.getCurrentDataCount() > 0 || info.getTotalDataCount() > 0 || info.getCurrentBatchId() > 0) {
                infos.add(info);
            }
        }
        return infos;
    }

    @Override
    public Map<String, ChannelStats> getWorkingChannelStats() {
        return channelStats;
    }

    @Override
    public HostStats getWorkingHostStats() {
        return hostStats;
    }

    @Override
    public List<JobStats> getWorkingJobStats() {
        return new ArrayList<>(jobStats);
    }

    protected ChannelStats getChannelStats(String channelId) {
        return channelStats.computeIfAbsent(channelId,
                id -> new ChannelStats(symmetricEngine.getNodeId(), AppUtils.getHostName(), periodStart, null, id));
    }

    @Override
    public synchronized void incrementDataExtracted(String channelId, long count) {
        getChannelStats(channelId).incrementDataExtracted(count);
    }

    @Override
    public synchronized void incrementDataBytesExtracted(String channelId, long count) {
        getChannelStats(channelId).incrementDataBytesExtracted(count);
    }

    @Override
    public synchronized void incrementDataLoaded(String channelId, long count) {
        getChannelStats(channelId).incrementDataLoaded(count);
    }

    @Override
    public synchronized void incrementDataBytesLoaded(String channelId, long count) {
        getChannelStats(channelId).incrementDataBytesLoaded(count);
    }

    @Override
    public synchronized void incrementDataLoadedErrors(String channelId, long count) {
        getChannelStats(channelId).incrementDataLoadedErrors(count);
    }

    @Override
    public synchronized void incrementPurgedBatchOutgoingRows(long count) {
        hostStats.incrementPurgedBatchOutgoingRows(count);
        hostStatsRecorded = true;
    }

    @Override
    public synchronized void incrementPurgedBatchIncomingRows(long count) {
        hostStats.incrementPurgedBatchIncomingRows(count);
        hostStatsRecorded = true;
    }

    @Override
    public synchronized void incrementPurgedStrandedDataRows(long count) {
        hostStats.incrementPurgedStrandedDataRows(count);
        hostStatsRecorded = true;
    }

    @Override
    public synchronized void incrementPurgedExpiredDataRows(long count) {
        hostStats.incrementPurgedExpiredDataRows(count);
        hostStatsRecorded = true;
    }

    @Override
    public void addJobStats(JobStats stats) {
        symmetricEngine.getStatisticService().save(stats);
    }

    @Override
    public synchronized void flush() {
        Date now = new Date();
        String nodeId = symmetricEngine.getNodeId();
        if (nodeId != null) {
            for (ChannelStats stats : channelStats.values()) {
                ChannelStats saved = new ChannelStats(nodeId, AppUtils.getHostName(), periodStart, now, stats.getChannelId());
                saved.add(stats);
                symmetricEngine.getStatisticService().save(saved);
            }
            if (hostStatsRecorded) {
                HostStats saved = new HostStats(nodeId, AppUtils.getHostName(), periodStart, now);
                saved.add(hostStats);
                symmetricEngine.getStatisticService().save(saved);
            }
        }
        channelStats.clear();
        hostStats = new HostStats();
        hostStatsRecorded = false;
        periodStart = now;
    }

    @Override
    public TreeMap<Date, Map<String, ChannelStats>> getNodeStatsForPeriod(Date start, Date end, String nodeId, int periodSizeInMinutes) {
        TreeMap<Date, Map<String, ChannelStats>> byNode = new TreeMap<>();
        symmetricEngine.getStatisticService().getChannelStatsForPeriod(start, end, nodeId, periodSizeInMinutes).forEach((time, byChannel) -> {
            ChannelStats total = new ChannelStats(nodeId, AppUtils.getHostName(), time, null, null);
            byChannel.values().forEach(total::add);
            byNode.put(time, new TreeMap<>(Map.of(nodeId, total)));
        });
        return byNode;
    }
}
