/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.stage;

/**
 * One operation of a performance test: how often it ran, how long that took and its rating.
 */
public class PerfResult {

    protected String name;

    protected long count;

    protected long millis;

    protected float rating;

    protected String outcome;

    public PerfResult(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getCount() {
        return count;
    }

    public long getMillis() {
        return millis;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getOutcome() {
        return outcome;
    }

    public void setOutcome(String outcome) {
        this.outcome = outcome;
    }

    public void incrementCount(int count) {
        this.count += count;
    }

    public void incrementMillis(long millis) {
        this.millis += millis;
    }

    public long getOperationsPerSecond() {
        return millis > 0 ? count * 1000 / millis : count;
    }

    @Override
    public String toString() {
        return name + ": " + count + " in " + millis + " ms";
    }
}
