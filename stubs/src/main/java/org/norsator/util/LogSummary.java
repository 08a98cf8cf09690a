/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.util;

import org.slf4j.event.Level;

/**
 * One logged message, counted over its repeats. Sorts the most recent first.
 */
public class LogSummary implements Comparable<LogSummary> {

    private Level level;

    private String mostRecentThreadName;

    private long firstOccurranceTime;

    private long mostRecentTime;

    private int count;

    private String message;

    private transient Throwable throwable;

    private String stackTrace;

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getLevelInt() {
        return level == null ? 0 : level.toInt();
    }

    public String getMostRecentThreadName() {
        return mostRecentThreadName;
    }

    public void setMostRecentThreadName(String mostRecentThreadName) {
        this.mostRecentThreadName = mostRecentThreadName;
    }

    public long getFirstOccurranceTime() {
        return firstOccurranceTime;
    }

    public void setFirstOccurranceTime(long firstOccurranceTime) {
        this.firstOccurranceTime = firstOccurranceTime;
    }

    public long getMostRecentTime() {
        return mostRecentTime;
    }

    public void setMostRecentTime(long mostRecentTime) {
        this.mostRecentTime = mostRecentTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    @Override
    public int compareTo(LogSummary other) {
        return Long.compare(other.mostRecentTime, mostRecentTime);
    }
}
