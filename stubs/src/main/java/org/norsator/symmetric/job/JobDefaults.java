/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.job;

/**
 * What a job starts with before anyone configures it.
 */
public class JobDefaults {

    protected String schedule;

    protected boolean enabled = true;

    protected String description;

    public JobDefaults schedule(String schedule) {
        this.schedule = schedule;
        return this;
    }

    public JobDefaults enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public JobDefaults description(String description) {
        this.description = description;
        return this;
    }

    public String getSchedule() {
        return schedule;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDescription() {
        return description;
    }
}
