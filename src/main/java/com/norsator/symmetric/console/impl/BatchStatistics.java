/*
 * Holds row and batch totals together with a per-channel breakdown as a plain mutable bean.
 * Nothing here sums the channel entries into the totals, so callers must set both levels
 * themselves.
 */
package com.norsator.symmetric.console.impl;

import java.util.ArrayList;
import java.util.List;

public class BatchStatistics {

    long rowCount;

    long batchCount;

    /**
     * Starts as an empty list, so getChannels returns null only after setChannels is given null.
     */
    List<ChannelStatistics> channels = new ArrayList<BatchStatistics.ChannelStatistics>();

    public List<ChannelStatistics> getChannels() {
        return channels;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through getChannels.
     */
    public void setChannels(List<ChannelStatistics> byChannel) {
        this.channels = byChannel;
    }

    public long getRowCount() {
        return rowCount;
    }

    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    public long getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(long batchCount) {
        this.batchCount = batchCount;
    }

    /**
     * One channel's share of the counts, identified by its channel id.
     */
    public static class ChannelStatistics {
        String channelId;

        long rowCount;

        long batchCount;

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public long getRowCount() {
            return rowCount;
        }

        public void setRowCount(long rowCount) {
            this.rowCount = rowCount;
        }

        public long getBatchCount() {
            return batchCount;
        }

        public void setBatchCount(long batchCount) {
            this.batchCount = batchCount;
        }
    }
}
