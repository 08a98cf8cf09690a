/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.job;

/**
 * The base of a custom job written in Java: its body is {@link #doJob}.
 */
public abstract class JavaJob extends AbstractJob {

    @Override
    public JobDefaults getDefaults() {
        return new JobDefaults();
    }
}
