/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.IStatisticService;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.symmetric.statistic.HostStats;
import org.norsator.symmetric.statistic.JobStats;

/**
 * Statistics of past periods, kept in the node_host_channel_stats, node_host_stats and
 * node_host_job_stats tables: one row for each time the statistic manager saves its statistics.
 * By period, each row counts in the period in which it starts.
 */
public class StatisticService extends AbstractService implements IStatisticService {

    public StatisticService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public void save(ChannelStats stats) {
        getSqlTemplate().update("insert into " + tableName("node_host_channel_stats") + " (node_id, host_name, channel_id, start_time, "
                + "end_time, data_extracted, data_bytes_extracted, data_loaded, data_bytes_loaded, data_loaded_errors) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", stats.getNodeId(), stats.getHostName(), stats.getChannelId(),
                timestamp(stats.getStartTime()), timestamp(stats.getEndTime()), stats.getDataExtracted(), stats.getDataBytesExtracted(),
                stats.getDataLoaded(), stats.getDataBytesLoaded(), stats.getDataLoadedErrors());
    }

    @Override
    public void save(HostStats stats) {
        getSqlTemplate().update("insert into " + tableName("node_host_stats") + " (node_id, host_name, start_time, end_time, "
                + "purged_batch_outgoing_rows, purged_batch_incoming_rows, purged_stranded_data_rows, purged_expired_data_rows) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?)", stats.getNodeId(), stats.getHostName(), timestamp(stats.getStartTime()),
                timestamp(stats.getEndTime()), stats.getPurgedBatchOutgoingRows(), stats.getPurgedBatchIncomingRows(),
                stats.getPurgedStrandedDataRows(), stats.getPurgedExpiredDataRows());
    }

    @Override
    public void save(JobStats stats) {
        getSqlTemplate().update("insert into " + tableName("node_host_job_stats") + " (node_id, host_name, job_name, start_time, "
                + "end_time, processed_count, error_flag, error_message) values (?, ?, ?, ?, ?, ?, ?, ?)", stats.getNodeId(),
                stats.getHostName(), stats.getJobName(), timestamp(stats.getStartTime()), timestamp(stats.getEndTime()),
                stats.getProcessedCount(), stats.isErrorFlag() ? 1 : 0, stats.getErrorMessage());
    }

    protected String selectInPeriod(String table) {
        return "select * from " + tableName(table) + " where node_id = ? and start_time >= ? and start_time < ? order by start_time";
    }

    protected static ChannelStats toChannelStats(Row row) {
        ChannelStats stats = new ChannelStats(row.getString("node_id"), row.getString("host_name"), row.getDateTime("start_time"),
                row.getDateTime("end_time"), row.getString("channel_id"));
        stats.incrementDataExtracted(row.getLong("data_extracted"));
        stats.incrementDataBytesExtracted(row.getLong("data_bytes_extracted"));
        stats.incrementDataLoaded(row.getLong("data_loaded"));
        stats.incrementDataBytesLoaded(row.getLong("data_bytes_loaded"));
        stats.incrementDataLoadedErrors(row.getLong("data_loaded_errors"));
        return stats;
    }

    protected static HostStats toHostStats(Row row) {
        HostStats stats = new HostStats(row.getString("node_id"), row.getString("host_name"), row.getDateTime("start_time"),
                row.getDateTime("end_time"));
        stats.incrementPurgedBatchOutgoingRows(row.getLong("purged_batch_outgoing_rows"));
        stats.incrementPurgedBatchIncomingRows(row.getLong("purged_batch_incoming_rows"));
        stats.incrementPurgedStrandedDataRows(row.getLong("purged_stranded_data_rows"));
        stats.incrementPurgedExpiredDataRows(row.getLong("purged_expired_data_rows"));
        return stats;
    }

    /**
     * The start of the first period, the one that holds the start time, and the period's length in ms.
     */
    protected static long[] periods(Date start, Date end, int periodSizeInMinutes) {
        long period = Math.max(1, periodSizeInMinutes) * 60000L;
        return new long[] { start.getTime() - start.getTime() % period, period };
    }

    @Override
    public TreeMap<Date, Map<String, ChannelStats>> getChannelStatsForPeriod(Date start, Date end, String nodeId, int periodSizeInMinutes) {
        TreeMap<Date, Map<String, ChannelStats>> map = new TreeMap<>();
        long[] periods = periods(start, end, periodSizeInMinutes);
        for (long time = periods[0]; time < end.getTime(); time += periods[1]) {
            map.put(new Date(time), new TreeMap<>());
        }
        for (Row row : getSqlTemplate().query(selectInPeriod("node_host_channel_stats"), nodeId, timestamp(new Date(periods[0])),
                timestamp(end))) {
            ChannelStats stats = toChannelStats(row);
            Date time = map.floorKey(stats.getStartTime());
            map.get(time).computeIfAbsent(stats.getChannelId(),
                    channelId -> new ChannelStats(nodeId, stats.getHostName(), time, new Date(time.getTime() + periods[1]), channelId))
                    .add(stats);
        }
        return map;
    }

    @Override
    public TreeMap<Date, HostStats> getHostStatsForPeriod(Date start, Date end, String nodeId, int periodSizeInMinutes) {
        TreeMap<Date, HostStats> map = new TreeMap<>();
        long[] periods = periods(start, end, periodSizeInMinutes);
        for (long time = periods[0]; time < end.getTime(); time += periods[1]) {
            map.put(new Date(time), new HostStats(nodeId, null, new Date(time), new Date(time + periods[1])));
        }
        for (HostStats stats : getHostStatsForPeriod(new Date(periods[0]), end, nodeId)) {
            map.floorEntry(stats.getStartTime()).getValue().add(stats);
        }
        return map;
    }

    @Override
    public List<HostStats> getHostStatsForPeriod(Date start, Date end, String nodeId) {
        return getSqlTemplate().query(selectInPeriod("node_host_stats"), StatisticService::toHostStats, nodeId, timestamp(start),
                timestamp(end));
    }

    @Override
    public List<JobStats> getJobStatsForPeriod(Date start, Date end, String nodeId) {
        return getSqlTemplate().query(selectInPeriod("node_host_job_stats"), row -> {
            JobStats stats = new JobStats(row.getString("job_name"), row.getString("node_id"), row.getString("host_name"),
                    row.getDateTime("start_time"), row.getDateTime("end_time"), row.getLong("processed_count"));
            stats.setErrorFlag(row.getBoolean("error_flag"));
            stats.setErrorMessage(row.getString("error_message"));
            return stats;
        }, nodeId, timestamp(start), timestamp(end));
    }

    @Override
    public Date getMinNodeStats(String nodeId) {
        Row row = getSqlTemplate().queryForRow("select min(start_time) as start_time from " + tableName("node_host_channel_stats")
                + " where node_id = ?", nodeId);
        return row == null ? null : row.getDateTime("start_time");
    }
}
