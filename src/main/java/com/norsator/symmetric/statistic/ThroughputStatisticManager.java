/*
 * Computes and caches throughput totals for the engine's own node. getThroughput reads per-minute
 * channel statistics for the period and drops the minutes that fall inside periods passed to
 * deleteStats. It sorts each channel into a system, reload or CDC bucket and sums it per channel.
 * The sums are scaled up when recording began inside the period, then stored in fields. The
 * getters compute over one day only when nothing has been computed yet or deleteStats has cleared
 * the flag; otherwise they return the stored values of the last computation, whatever its period.
 * All of these methods lock the instance, and the engine must be set first.
 */
package com.norsator.symmetric.statistic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.symmetric.statistic.StatisticManager;

/**
 * The engine's statistic manager with throughput totals. The totals are summed from the channel
 * statistics the engine has recorded for this node, one minute at a time, and kept in memory until
 * the next computation. Statistics removed by deleteStats are skipped.
 */
public class ThroughputStatisticManager extends StatisticManager implements IThroughputStatisticManager {

    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000; the L suffix keeps the product in
     * long arithmetic.
     */
    protected static final long DEFAULT_PERIOD_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Membership here is checked before the reload flag, so a channel in this set counts as system
     * even if it is flagged for reload.
     */
    protected static final Set<String> SYSTEM_CHANNELS = new HashSet<String>(
            Arrays.asList("heartbeat", "config", "system", "monitor", "dynamic"));

    protected ISymmetricEngine engine;

    /**
     * For each node id, a list of [start, end] pairs that are inclusive at both ends. deleteStats
     * only adds pairs; nothing in this class removes them.
     */
    private Map<String, List<Date[]>> deletedPeriodsByNodeId = new HashMap<String, List<Date[]>>();

    /**
     * False until the first computation, and set back to false by deleteStats, which makes the
     * next getter recompute.
     */
    private boolean computed;

    private boolean extrapolated;

    /**
     * The period in minutes, or the covered minutes when the totals are extrapolated.
     */
    private long throughputMinutes;

    private long cdcRowsIn, cdcRowsOut, cdcBytesIn, cdcBytesOut;

    private long reloadRowsIn, reloadRowsOut, reloadBytesIn, reloadBytesOut;

    private long symmetricRowsIn, symmetricRowsOut, symmetricBytesIn, symmetricBytesOut;

    /**
     * This map and the two below are replaced as a whole on each computation. The getters return
     * them directly, so callers share the live map.
     */
    private Map<String, ChannelStats> cdcChannelTotals = new TreeMap<String, ChannelStats>();

    private Map<String, ChannelStats> reloadChannelTotals = new TreeMap<String, ChannelStats>();

    private Map<String, ChannelStats> systemChannelTotals = new TreeMap<String, ChannelStats>();

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        // The engine is kept here as well, because getThroughput reads the node id and both
        // services through this field.
        super.setSymmetricEngine(engine);
        this.engine = engine;
    }

    @Override
    public synchronized long getThroughput(long periodMillis) {
        // The window ends now and reaches back one period; with a one-day period at noon it starts
        // at noon the day before.
        Date endTime = new Date();
        Date startTime = new Date(endTime.getTime() - periodMillis);
        String nodeId = engine.getNodeId();

        Map<String, ChannelStats> cdcTotals = new TreeMap<String, ChannelStats>();
        Map<String, ChannelStats> reloadTotals = new TreeMap<String, ChannelStats>();
        Map<String, ChannelStats> systemTotals = new TreeMap<String, ChannelStats>();
        TreeMap<Date, Map<String, ChannelStats>> statsByTime = engine.getStatisticService().getChannelStatsForPeriod(
                startTime, endTime, nodeId, 1);
        // A null result is treated as no statistics, which leaves every total at zero.
        if (statsByTime != null) {
            for (Map.Entry<Date, Map<String, ChannelStats>> entry : statsByTime.entrySet()) {
                // A minute inside any deleted period of this node is dropped for all of its
                // channels.
                if (isDeleted(nodeId, entry.getKey())) {
                    continue;
                }
                for (ChannelStats stats : entry.getValue().values()) {
                    String channelId = stats.getChannelId();
                    // CDC is the default bucket; a channel moves out of it only when it is in the
                    // system set or flagged for reload.
                    Map<String, ChannelStats> totals = cdcTotals;
                    if (channelId != null && SYSTEM_CHANNELS.contains(channelId)) {
                        totals = systemTotals;
                    } else if (isReloadChannel(channelId)) {
                        totals = reloadTotals;
                    }
                    // One running ChannelStats per channel id, which adds up that channel's rows
                    // across all minutes.
                    ChannelStats total = totals.get(channelId);
                    if (total == null) {
                        total = new ChannelStats();
                        total.setChannelId(channelId);
                        totals.put(channelId, total);
                    }
                    total.add(stats);
                }
            }
        }

        // Statistics that start inside the period cover only part of it, so the totals are scaled
        // up to the whole period. For example, 6 hours of statistics count four times over a day.
        double factor = 1;
        // Reset on every call, so an extrapolation from an earlier computation does not carry
        // over.
        extrapolated = false;
        // Without extrapolation, a one-day period gives 1440 minutes.
        throughputMinutes = periodMillis / 60000;
        Date firstStatsTime = engine.getStatisticService().getMinNodeStats(nodeId);
        // Scaling applies only when the node's earliest statistics come after the window start;
        // with no statistics at all (null) the factor stays 1.
        if (firstStatsTime != null && firstStatsTime.after(startTime)) {
            // The covered span is at least one minute, which avoids a division by zero and caps
            // the factor. For example, statistics first recorded 30 seconds ago give a covered
            // span of 60,000 ms and a factor of 1440 over a day.
            long coveredMillis = Math.max(endTime.getTime() - firstStatsTime.getTime(), 60000);
            factor = (double) periodMillis / coveredMillis;
            extrapolated = true;
            throughputMinutes = coveredMillis / 60000;
        }

        // Only these sums are scaled and rounded. The per-channel maps stored below keep the raw,
        // unscaled sums.
        cdcRowsIn = scale(sumLoaded(cdcTotals), factor);
        cdcRowsOut = scale(sumSent(cdcTotals), factor);
        cdcBytesIn = scale(sumBytesLoaded(cdcTotals), factor);
        cdcBytesOut = scale(sumBytesSent(cdcTotals), factor);
        reloadRowsIn = scale(sumLoaded(reloadTotals), factor);
        reloadRowsOut = scale(sumSent(reloadTotals), factor);
        reloadBytesIn = scale(sumBytesLoaded(reloadTotals), factor);
        reloadBytesOut = scale(sumBytesSent(reloadTotals), factor);
        symmetricRowsIn = scale(sumLoaded(systemTotals), factor);
        symmetricRowsOut = scale(sumSent(systemTotals), factor);
        symmetricBytesIn = scale(sumBytesLoaded(systemTotals), factor);
        symmetricBytesOut = scale(sumBytesSent(systemTotals), factor);
        cdcChannelTotals = cdcTotals;
        reloadChannelTotals = reloadTotals;
        systemChannelTotals = systemTotals;
        // Marks the stored values current, so the getters return them without recomputing.
        computed = true;
        // The result is the scaled CDC rows in plus the scaled CDC rows out.
        return cdcRowsIn + cdcRowsOut;
    }

    protected boolean isReloadChannel(String channelId) {
        // A null channel id, or one the configuration service does not return, counts as not
        // reload.
        Channel channel = channelId != null ? engine.getConfigurationService().getChannel(channelId) : null;
        return channel != null && channel.isReloadFlag();
    }

    protected boolean isDeleted(String nodeId, Date time) {
        List<Date[]> deletedPeriods = deletedPeriodsByNodeId.get(nodeId);
        if (deletedPeriods != null) {
            for (Date[] period : deletedPeriods) {
                // Both ends are inclusive: a minute equal to the start or the end of a period
                // counts as deleted.
                if (!time.before(period[0]) && !time.after(period[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static long scale(long value, double factor) {
        // Math.round rounds halves up; for example, 3 rows with a factor of 1.5 give 4.5, which
        // becomes 5.
        return Math.round(value * factor);
    }

    /**
     * Sums the raw per-channel values; this helper and the three below do no scaling themselves.
     */
    protected static long sumLoaded(Map<String, ChannelStats> totals) {
        long sum = 0;
        for (ChannelStats stats : totals.values()) {
            sum += stats.getDataLoaded();
        }
        return sum;
    }

    protected static long sumSent(Map<String, ChannelStats> totals) {
        long sum = 0;
        for (ChannelStats stats : totals.values()) {
            sum += stats.getDataSent();
        }
        return sum;
    }

    protected static long sumBytesLoaded(Map<String, ChannelStats> totals) {
        long sum = 0;
        for (ChannelStats stats : totals.values()) {
            sum += stats.getDataBytesLoaded();
        }
        return sum;
    }

    protected static long sumBytesSent(Map<String, ChannelStats> totals) {
        long sum = 0;
        for (ChannelStats stats : totals.values()) {
            sum += stats.getDataBytesSent();
        }
        return sum;
    }

    /**
     * The totals are computed over the default day when getThroughput has not run yet.
     */
    protected void computeIfNeeded() {
        // Recomputes over the default day only when nothing is cached; a cached result from a
        // shorter or longer period is returned as it is.
        if (!computed) {
            getThroughput(DEFAULT_PERIOD_MILLIS);
        }
    }

    @Override
    public synchronized boolean isExtrapolated() {
        // Each getter takes the same lock as getThroughput, so a reader never sees fields from two
        // different computations.
        computeIfNeeded();
        return extrapolated;
    }

    @Override
    public synchronized long getThroughputMinutes() {
        computeIfNeeded();
        return throughputMinutes;
    }

    @Override
    public synchronized long getCdcRowsIn() {
        computeIfNeeded();
        return cdcRowsIn;
    }

    @Override
    public synchronized long getCdcRowsOut() {
        computeIfNeeded();
        return cdcRowsOut;
    }

    @Override
    public synchronized long getCdcBytesIn() {
        computeIfNeeded();
        return cdcBytesIn;
    }

    @Override
    public synchronized long getCdcBytesOut() {
        computeIfNeeded();
        return cdcBytesOut;
    }

    @Override
    public synchronized long getReloadRowsIn() {
        computeIfNeeded();
        return reloadRowsIn;
    }

    @Override
    public synchronized long getReloadRowsOut() {
        computeIfNeeded();
        return reloadRowsOut;
    }

    @Override
    public synchronized long getReloadBytesIn() {
        computeIfNeeded();
        return reloadBytesIn;
    }

    @Override
    public synchronized long getReloadBytesOut() {
        computeIfNeeded();
        return reloadBytesOut;
    }

    @Override
    public synchronized long getSymmetricRowsIn() {
        computeIfNeeded();
        return symmetricRowsIn;
    }

    @Override
    public synchronized long getSymmetricRowsOut() {
        computeIfNeeded();
        return symmetricRowsOut;
    }

    @Override
    public synchronized long getSymmetricBytesIn() {
        computeIfNeeded();
        return symmetricBytesIn;
    }

    @Override
    public synchronized long getSymmetricBytesOut() {
        computeIfNeeded();
        return symmetricBytesOut;
    }

    @Override
    public synchronized Map<String, ChannelStats> getCdcChannelTotals() {
        computeIfNeeded();
        return cdcChannelTotals;
    }

    @Override
    public synchronized Map<String, ChannelStats> getReloadChannelTotals() {
        computeIfNeeded();
        return reloadChannelTotals;
    }

    @Override
    public synchronized Map<String, ChannelStats> getSystemChannelTotals() {
        computeIfNeeded();
        return systemChannelTotals;
    }

    @Override
    public synchronized void deleteStats(Date startTime, Date endTime, String nodeId) {
        // Periods are kept per node id, but getThroughput checks only the engine's own node id, so
        // periods stored under other ids never change the totals.
        List<Date[]> deletedPeriods = deletedPeriodsByNodeId.get(nodeId);
        if (deletedPeriods == null) {
            deletedPeriods = new ArrayList<Date[]>();
            deletedPeriodsByNodeId.put(nodeId, deletedPeriods);
        }
        deletedPeriods.add(new Date[] { startTime, endTime });
        // Clearing the flag makes the next getter recompute, and that recomputation uses the
        // default day, not the period last passed to getThroughput.
        computed = false;
    }

}
