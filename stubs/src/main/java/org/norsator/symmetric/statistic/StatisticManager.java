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

/**
 * Keeps the statistics of the current period and the running processes in memory.
 */
public class StatisticManager implements IStatisticManager, ISymmetricEngineAware {

    protected ISymmetricEngine symmetricEngine;

    protected Map<ProcessInfoKey, ProcessInfo> processInfos = new ConcurrentHashMap<>();

    protected Map<String, ChannelStats> channelStats = new ConcurrentHashMap<>();

    protected HostStats hostStats = new HostStats();

    protected List<JobStats> jobStats = new ArrayList<>();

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

    @Override
    public TreeMap<Date, Map<String, ChannelStats>> getNodeStatsForPeriod(Date start, Date end, String nodeId, int periodSizeInMinutes) {
        return symmetricEngine.getStatisticService().getChannelStatsForPeriod(start, end, nodeId, periodSizeInMinutes);
    }
}
