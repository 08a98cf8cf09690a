/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named counters and timers; a stopped timer adds its milliseconds to the counter of its name.
 */
public class Statistics {

    private final Map<String, Long> stats = new HashMap<>();

    private final Map<String, Long> timers = new HashMap<>();

    private final Map<String, Map<String, Long>> tableStats = new HashMap<>();

    public synchronized void increment(String name) {
        increment(name, 1);
    }

    public synchronized void increment(String name, long count) {
        stats.merge(name, count, Long::sum);
    }

    public synchronized void set(String name, long value) {
        stats.put(name, value);
    }

    public synchronized long get(String name) {
        return stats.getOrDefault(name, 0L);
    }

    public synchronized void startTimer(String name) {
        timers.put(name, System.currentTimeMillis());
    }

    public synchronized long stopTimer(String name) {
        Long start = timers.remove(name);
        long elapsed = start == null ? 0 : System.currentTimeMillis() - start;
        increment(name, elapsed);
        return elapsed;
    }

    /**
     * Counts rows of one table by event code.
     */
    public synchronized void incrementTableStats(String tableName, String eventCode, long count) {
        tableStats.computeIfAbsent(tableName, k -> new HashMap<>()).merge(eventCode, count, Long::sum);
    }

}
