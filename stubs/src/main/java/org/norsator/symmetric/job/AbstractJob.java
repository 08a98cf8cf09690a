/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.job;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.statistic.JobStats;
import org.norsator.util.AppUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

/**
 * A job: {@link #invoke} runs {@link #doJob} once; {@link #start} runs it on the job's schedule
 * (a period in milliseconds, or a cron expression) with the task scheduler.
 */
public abstract class AbstractJob implements IJob {

    protected Logger log = LoggerFactory.getLogger(getClass());

    protected String jobName;

    protected org.norsator.symmetric.service.IParameterService parameterService;

    protected org.norsator.util.RandomTimeSlot randomTimeSlot;

    protected ISymmetricEngine engine;

    protected ThreadPoolTaskScheduler taskScheduler;

    protected JobDefinition jobDefinition;

    protected ScheduledFuture<?> scheduledJob;

    protected volatile boolean running;

    protected boolean paused;

    protected Date lastFinishTime;

    protected long lastExecutionTimeInMs;

    protected long totalExecutionTimeInMs;

    protected long numberOfRuns;

    public AbstractJob() {
    }

    public AbstractJob(String name, ISymmetricEngine engine, ThreadPoolTaskScheduler taskScheduler) {
        this.jobName = name;
        this.engine = engine;
        this.taskScheduler = taskScheduler;
        if (engine != null) {
            this.parameterService = engine.getParameterService();
            this.randomTimeSlot = new org.norsator.util.RandomTimeSlot(parameterService.getExternalId(),
                    parameterService.getInt("job.random.max.start.time.ms"));
        }
    }

    public abstract JobDefaults getDefaults();

    protected abstract void doJob(boolean force) throws Exception;

    public void setJobDefinition(JobDefinition jobDefinition) {
        this.jobDefinition = jobDefinition;
    }

    @Override
    public JobDefinition getJobDefinition() {
        if (jobDefinition == null) {
            jobDefinition = new JobDefinition();
            jobDefinition.setJobName(jobName);
            JobDefaults defaults = getDefaults();
            if (defaults != null) {
                jobDefinition.setDefaultSchedule(defaults.getSchedule());
                jobDefinition.setSchedule(defaults.getSchedule());
                jobDefinition.setDefaultAutomaticStartup(defaults.isEnabled());
                jobDefinition.setAutomaticStartup(defaults.isEnabled());
                jobDefinition.setDescription(defaults.getDescription());
            }
        }
        return jobDefinition;
    }

    @Override
    public String getName() {
        return jobName != null ? jobName : getJobDefinition().getJobName();
    }

    @Override
    public String getSchedule() {
        String schedule = getJobDefinition().getSchedule();
        if (engine != null) {
            String parameter = getJobDefinition().isCronSchedule() ? getJobDefinition().getCronParameter()
                    : getJobDefinition().getPeriodicParameter();
            schedule = engine.getParameterService().getString(parameter, schedule);
        }
        return StringUtils.isBlank(schedule) ? getJobDefinition().getDefaultSchedule() : schedule;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isStarted() {
        return scheduledJob != null;
    }

    @Override
    public synchronized void start() {
        if (scheduledJob != null || taskScheduler == null) {
            return;
        }
        String schedule = getSchedule();
        if (StringUtils.isBlank(schedule)) {
            return;
        }
        Runnable task = () -> invoke(false);
        if (schedule.trim().matches("\\d+")) {
            int delay = randomTimeSlot == null ? 0 : randomTimeSlot.getRandomValueSeededByExternalId();
            scheduledJob = taskScheduler.scheduleWithFixedDelay(task, java.time.Instant.now().plusMillis(delay),
                    java.time.Duration.ofMillis(Long.parseLong(schedule.trim())));
        } else {
            scheduledJob = taskScheduler.schedule(task, new CronTrigger(schedule.trim()));
        }
    }

    @Override
    public synchronized boolean stop() {
        if (scheduledJob != null) {
            scheduledJob.cancel(false);
            scheduledJob = null;
            return true;
        }
        return false;
    }

    @Override
    public boolean invoke(boolean force) {
        if (running) {
            return false;
        }
        running = true;
        long start = System.currentTimeMillis();
        String error = null;
        try {
            doJob(force);
            return true;
        } catch (Exception e) {
            log.error("The {} job failed", getName(), e);
            error = e.getMessage() == null ? e.toString() : e.getMessage();
            return false;
        } finally {
            running = false;
            lastFinishTime = new Date();
            lastExecutionTimeInMs = System.currentTimeMillis() - start;
            totalExecutionTimeInMs += lastExecutionTimeInMs;
            numberOfRuns++;
            if (engine != null && engine.getStatisticManager() != null && engine.getNodeId() != null) {
                JobStats stats = new JobStats(getName(), engine.getNodeId(), AppUtils.getHostName(), new Date(start), lastFinishTime, 0);
                stats.setErrorFlag(error != null);
                stats.setErrorMessage(error);
                engine.getStatisticManager().addJobStats(stats);
            }
        }
    }

    @Override
    public Date getLastFinishTime() {
        return lastFinishTime;
    }

    @Override
    public Date getNextExecutionTime() {
        if (scheduledJob == null) {
            return null;
        }
        return new Date(System.currentTimeMillis() + scheduledJob.getDelay(java.util.concurrent.TimeUnit.MILLISECONDS));
    }

    @Override
    public long getLastExecutionTimeInMs() {
        return lastExecutionTimeInMs;
    }

    @Override
    public long getAverageExecutionTimeInMs() {
        return numberOfRuns > 0 ? totalExecutionTimeInMs / numberOfRuns : 0;
    }

    @Override
    public String getDeprecatedStartParameter() {
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
