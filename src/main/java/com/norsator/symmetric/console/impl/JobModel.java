/*
 * Wraps a job and its cluster lock to produce the values a job grid shows: name, status, servers,
 * times and sort position. The constructor that takes a job looks up the lock by the job's name.
 * Most display getters then prefer the lock's data and fall back to the job's own state when there
 * is no lock. The definition setters write straight into the wrapped job's definition. toModels
 * turns a job list into models and ranks started jobs ahead of the rest.
 */
package com.norsator.symmetric.console.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.job.AbstractJob;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.job.JobDefaults;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.JobDefinition.JobType;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.service.IClusterService;

import com.norsator.symmetric.console.ui.common.ButtonFactory;

public class JobModel {
    private static final String STATUS_STOPPED = "Stopped";
    private static final String STATUS_RUNNING = "Running";
    private static final String STATUS_PAUSED = "Paused";
    private static final String STATUS_STARTED = "Started";

    private IJob job;
    private IClusterService clusterService;
    private Lock lock;
    /**
     * Every model starts at 100, and toModels lowers this only for started jobs, so stopped jobs
     * sort after them.
     */
    private int sortOrder = 100;

    public JobModel(ISymmetricEngine engine) {
        this.clusterService = engine.getClusterService();
        // A placeholder is built first, so the one-argument constructor never leaves job null,
        // though it does leave lock null.
        this.job = createDefaultJob(engine);
    }

    public JobModel(ISymmetricEngine engine, IJob job) {
        this(engine);
        // A null job keeps the placeholder from the delegated constructor.
        if (job != null)
            this.job = job;
        // Looks up the lock by the job's name, so the lock is read once at construction and is not
        // refreshed later.
        lock = clusterService.findLocks().get(this.job.getName());
    }

    // Empty placeholder job, used when no real job is supplied
    private IJob createDefaultJob(ISymmetricEngine engine) {
        AbstractJob defaultJob = new AbstractJob("", engine, null) {
            public void doJob(boolean force) throws Exception {
            }

            public JobDefaults getDefaults() {
                return new JobDefaults();
            }
        };

        defaultJob.setJobDefinition(new JobDefinition());
        return defaultJob;
    }

    public String getJobName() {
        return job.getName();
    }

    public void setJobName(String jobName) {
        job.getJobDefinition().setJobName(jobName);
    }

    /**
     * Local job flags give a first status, and the lock then overrides it. For example, a paused
     * job whose lock has a lock time reports Running, while a stopped lock reports Stopped
     * whatever the flags say.
     */
    public String getStatus() {
        String status = job.isRunning() ? STATUS_RUNNING : job.isPaused() ? STATUS_PAUSED
                : job.isStarted() ? STATUS_STARTED : STATUS_STOPPED;
        if (lock != null) {
            if (lock.isStopped()) {
                status = STATUS_STOPPED;
            } else if (lock.getLockTime() != null) {
                status = STATUS_RUNNING;
            }
        }
        return status;
    }

    public String getLockingServerId() {
        return lock != null ? lock.getLockingServerId() : "";
    }

    public String getLastLockingServerId() {
        // Without a lock, this server's own id is reported as the last locking server.
        String lastServerId = clusterService.getServerId();
        if (lock != null) {
            lastServerId = lock.getLastLockingServerId();
        }
        return lastServerId;
    }

    public String getLastFinishTimeText() {
        // The lock's last lock time takes priority over the job's finish time, and the result is
        // null when neither is set.
        if (lock != null && lock.getLastLockTime() != null) {
            return ButtonFactory.formatDateTime(lock.getLastLockTime());
        }
        return job.getLastFinishTime() == null ? null : ButtonFactory.formatDateTime(job.getLastFinishTime());
    }

    public String getLastExecutionTimeMs() {
        // Execution times are shown only once a finish time exists, so a job that has never
        // finished shows "" instead of a number.
        if (!StringUtils.isEmpty(getLastFinishTimeText())) {
            return String.valueOf(job.getLastExecutionTimeInMs());
        } else {
            return "";
        }
    }

    public String getAverageExecutionTimeMs() {
        if (!StringUtils.isEmpty(getLastFinishTimeText())) {
            return String.valueOf(job.getAverageExecutionTimeInMs());
        } else {
            return "";
        }
    }

    public IJob getJob() {
        return job;
    }

    public String getJobExpression() {
        return job.getJobDefinition().getJobExpression();
    }

    public JobType getJobType() {
        return job.getJobDefinition().getJobType();
    }

    public void setJobType(JobType jobType) {
        job.getJobDefinition().setJobType(jobType);
    }

    public Date getCreateTime() {
        return job.getJobDefinition().getCreateTime();
    }

    public Date getLastUpdateTime() {
        return job.getJobDefinition().getLastUpdateTime();
    }

    public String getLastUpdateBy() {
        return job.getJobDefinition().getLastUpdateBy();
    }

    public String getDescription() {
        return job.getJobDefinition().getDescription();
    }

    public void setDescription(String description) {
        job.getJobDefinition().setDescription(description);
    }

    public static List<JobModel> toModels(ISymmetricEngine engine, List<IJob> jobs) {
        List<JobModel> uiModels = new ArrayList<JobModel>(jobs.size());
        for (IJob job : jobs) {
            JobModel model = new JobModel(engine, job);
            uiModels.add(model);

            // Started jobs sort ahead of the rest: custom jobs first, then pull, routing and push
            if (job.isStarted()) {
                if (job.getName().equals("job.pull")) {
                    model.setSortOrder(10);
                } else if (job.getName().equals("job.routing")) {
                    model.setSortOrder(11);
                } else if (job.getName().equals("job.push")) {
                    model.setSortOrder(12);
                } else if (!job.getJobDefinition().getJobType().equals(JobType.BUILT_IN)) {
                    model.setSortOrder(1);
                }
            }
        }

        return uiModels;
    }

    public void setClusterService(IClusterService clusterService) {
        // Only later calls such as getLastLockingServerId use the new service, and the lock
        // already fetched stays as it is.
        this.clusterService = clusterService;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

}
