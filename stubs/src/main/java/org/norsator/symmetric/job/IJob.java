/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.job;

import java.util.Date;

import org.norsator.symmetric.model.JobDefinition;

/**
 * A job the engine runs on a schedule, or on demand.
 */
public interface IJob {

    String getName();

    JobDefinition getJobDefinition();

    String getSchedule();

    boolean isRunning();

    boolean isPaused();

    boolean isStarted();

    void start();

    boolean stop();

    boolean invoke(boolean force);

    Date getLastFinishTime();

    Date getNextExecutionTime();

    long getLastExecutionTimeInMs();

    long getAverageExecutionTimeInMs();

    String getDeprecatedStartParameter();
}
