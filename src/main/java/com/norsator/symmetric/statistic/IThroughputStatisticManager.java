package com.norsator.symmetric.statistic;

import java.util.Date;
import java.util.Map;

import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.symmetric.statistic.IStatisticManager;

/**
 * A statistic manager that also totals the rows and bytes this node loaded (in) and sent (out)
 * over a period, split into change data (CDC), loads (reload channels) and system channels. The
 * totals are those of the last period computed by getThroughput. When the recorded statistics
 * cover less than the period, the totals are extrapolated to it.
 */
public interface IThroughputStatisticManager extends IStatisticManager {

    /**
     * Computes the totals over the last periodMillis and returns the CDC rows in and out.
     */
    public long getThroughput(long periodMillis);

    public boolean isExtrapolated();

    /**
     * The minutes of statistics the extrapolated totals are based on.
     */
    public long getThroughputMinutes();

    public long getCdcRowsIn();

    public long getCdcRowsOut();

    public long getCdcBytesIn();

    public long getCdcBytesOut();

    public long getReloadRowsIn();

    public long getReloadRowsOut();

    public long getReloadBytesIn();

    public long getReloadBytesOut();

    public long getSymmetricRowsIn();

    public long getSymmetricRowsOut();

    public long getSymmetricBytesIn();

    public long getSymmetricBytesOut();

    public Map<String, ChannelStats> getCdcChannelTotals();

    public Map<String, ChannelStats> getReloadChannelTotals();

    public Map<String, ChannelStats> getSystemChannelTotals();

    /**
     * Leaves the node's statistics recorded from startTime to endTime out of the totals.
     */
    public void deleteStats(Date startTime, Date endTime, String nodeId);

}
