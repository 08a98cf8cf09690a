/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.statistic;

import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Job runs summed per period between two times, one entry per period even when nothing ran.
 */
public class JobStatsByPeriodMap extends TreeMap<Date, JobStats> {

    private static final long serialVersionUID = 1L;

    public JobStatsByPeriodMap(Date start, Date end, List<JobStats> jobStats, int periodSizeInMinutes) {
        long period = Math.max(1, periodSizeInMinutes) * 60000L;
        for (long time = start.getTime() - start.getTime() % period; time < end.getTime(); time += period) {
            put(new Date(time), new JobStats(null, null, null, new Date(time), new Date(time + period), 0));
        }
        for (JobStats stats : jobStats) {
            Date key = floorKey(stats.getStartTime());
            if (key != null) {
                JobStats sum = get(key);
                JobStats added = new JobStats(stats.getJobName(), stats.getNodeId(), stats.getHostName(), sum.getStartTime(),
                        sum.getEndTime(), sum.getProcessedCount() + stats.getProcessedCount());
                put(key, added);
            }
        }
    }
}
