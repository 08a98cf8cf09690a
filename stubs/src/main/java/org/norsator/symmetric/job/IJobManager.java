/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.job;

import java.util.List;

import org.norsator.symmetric.model.JobDefinition;

/**
 * Holds the engine's jobs: the host's built-in ones, those registered as extension points and
 * the custom ones users define.
 */
public interface IJobManager {

    IJob getJob(String name);

    List<IJob> getJobs();

    List<JobDefinition> getCustomJobDefinitions();

    void saveJob(JobDefinition jobDefinition);

    void saveJobAsCopy(JobDefinition jobDefinition);

    void renameJob(String oldName, JobDefinition jobDefinition);

    void removeJob(String name);

    boolean isStarted();
}
