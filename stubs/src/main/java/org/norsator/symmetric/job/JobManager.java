/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.job;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.JobDefinition.JobType;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.impl.ModelTable;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * The engine's jobs by name: the host's own jobs, the jobs registered as extension points and the
 * custom jobs saved from the console (Java, BeanShell or SQL), whose definitions are kept in the job
 * table and scheduled again when the engine starts.
 */
public class JobManager implements IJobManager {

    protected ISymmetricEngine engine;

    protected ThreadPoolTaskScheduler taskScheduler;

    protected Map<String, IJob> jobs = new LinkedHashMap<>();

    protected Map<String, JobDefinition> customJobDefinitions = new ModelTable<>(() -> engine.getSqlTemplate(),
            () -> engine.getParameterService().getTablePrefix(), "job", JobDefinition.class, JobDefinition::new,
            "create_time, job_name").asMap(JobDefinition::getJobName);

    protected boolean started;

    public JobManager(ISymmetricEngine engine) {
        this.engine = engine;
        this.taskScheduler = new ThreadPoolTaskScheduler();
        this.taskScheduler.setThreadNamePrefix(engine.getEngineName() + "-job-");
        this.taskScheduler.setPoolSize(2);
        this.taskScheduler.initialize();
        // Syncs the triggers after their configuration changed; with the setting off the screens sync them.
        addBuiltInJob("Routing", "10000", () -> {
            if (engine.getParameterService().is("auto.sync.triggers.after.config.change")
                    && ((org.norsator.symmetric.service.impl.TriggerRouterService) engine.getTriggerRouterService()).isConfigurationChanged()) {
                engine.syncTriggers();
            }
        });
        addBuiltInJob("Push", "60000", () -> {
        });
        addBuiltInJob("Pull", "60000", () -> {
        });
        addBuiltInJob("Heartbeat", "900000", () -> engine.heartbeat(false));
        addBuiltInJob("SyncTriggers", "0 0 0 * * *", () -> engine.syncTriggers());
        addBuiltInJob("Initial Load Queue", "10000",
                () -> ((org.norsator.symmetric.service.impl.DataService) engine.getDataService()).queueTableReloadRequests());
        addBuiltInJob("Initial Load Extract", "10000",
                () -> ((org.norsator.symmetric.service.impl.DataExtractorService) engine.getDataExtractorService()).extractReloadRequests());
        addBuiltInJob("Purge Outgoing", "0 0 0 * * *", () -> {
            long start = System.currentTimeMillis();
            // The counts of this run go to a period that starts now, where the monitors look for them.
            engine.getStatisticManager().flush();
            for (org.norsator.symmetric.ext.IPurgeListener listener : engine.getExtensionService()
                    .getExtensionPointList(org.norsator.symmetric.ext.IPurgeListener.class)) {
                listener.beforePurgeOutgoing(false);
                engine.getStatisticManager().incrementPurgedBatchOutgoingRows(listener.purgeOutgoing(false));
            }
            purgeStrandedAndExpiredData();
            engine.getStatisticManager().flush();
            recordPurgeOutgoing(start);
        });
        addBuiltInJob("Purge Incoming", "0 0 0 * * *", () -> {
            for (org.norsator.symmetric.ext.IPurgeListener listener : engine.getExtensionService()
                    .getExtensionPointList(org.norsator.symmetric.ext.IPurgeListener.class)) {
                listener.beforePurgeIncoming(false);
                engine.getStatisticManager().incrementPurgedBatchIncomingRows(listener.purgeIncoming(false));
            }
            engine.getStatisticManager().flush();
        });
        addBuiltInJob("Stage Management", "900000",
                () -> engine.getStagingManager().clean(engine.getParameterService().getLong("stream.to.file.ttl.ms", 3600000)));
        addBuiltInJob("Monitor", "60000", () -> {
            for (org.norsator.symmetric.ext.IMonitorUpdater updater : engine.getExtensionService()
                    .getExtensionPointList(org.norsator.symmetric.ext.IMonitorUpdater.class)) {
                updater.update();
            }
        });
        // Mines only on a started engine, so never before the lifecycle hooks have passed it.
        addBuiltInJob("Log Miner", "10000", () -> {
            if (engine.isStarted()) {
                for (org.norsator.symmetric.service.ILogMinerService service : engine.getExtensionService()
                        .getExtensionPointList(org.norsator.symmetric.service.ILogMinerService.class)) {
                    service.mineData(false);
                }
            }
        });
    }

    /**
     * Deletes the data rows that no batch holds and that are older than the routing stale-gap time
     * (stranded), then the rows older than the purge retention (expired), and counts both.
     */
    protected void purgeStrandedAndExpiredData() {
        String data = TableConstants.getTableName(engine.getParameterService().getTablePrefix(), "data");
        String dataEvent = TableConstants.getTableName(engine.getParameterService().getTablePrefix(), "data_event");
        long now = System.currentTimeMillis();
        engine.getStatisticManager().incrementPurgedStrandedDataRows(engine.getSqlTemplate().update("delete from " + data
                + " where create_time < ? and data_id not in (select data_id from " + dataEvent + ")", new Timestamp(now
                        - engine.getParameterService().getLong("routing.stale.dataid.gap.time.ms", 1200000))));
        engine.getStatisticManager().incrementPurgedExpiredDataRows(engine.getSqlTemplate().update("delete from " + data
                + " where create_time < ?", new Timestamp(now - engine.getParameterService().getInt("purge.retention.minutes", 1440) * 60000L)));
    }

    /**
     * Saves on the engine's own node when this Purge Outgoing run began (at start), how long it took
     * and the average over the job's runs since the engine started.
     */
    protected void recordPurgeOutgoing(long start) {
        Node node = engine.getNodeService().findIdentity();
        if (node != null) {
            long ms = System.currentTimeMillis() - start;
            long runs = ((AbstractJob) jobs.get("Purge Outgoing")).numberOfRuns;
            node.setPurgeOutgoingAverageMs((node.getPurgeOutgoingAverageMs() * runs + ms) / (runs + 1));
            node.setPurgeOutgoingLastMs(ms);
            node.setPurgeOutgoingLastRun(new Date(start));
            ((org.norsator.symmetric.service.impl.NodeService) engine.getNodeService()).save(node);
        }
    }

    protected void addBuiltInJob(String name, String schedule, Runnable body) {
        AbstractJob job = new AbstractJob(name, engine, taskScheduler) {
            @Override
            public JobDefaults getDefaults() {
                return new JobDefaults().schedule(schedule);
            }

            @Override
            protected void doJob(boolean force) {
                body.run();
            }
        };
        jobs.put(name, job);
    }

    /**
     * Adds the jobs registered as extension points that take the engine.
     */
    public void addExtensionJobs() {
        for (IJob job : engine.getExtensionService().getExtensionPointList(IJob.class)) {
            if (job instanceof AbstractJob && ((AbstractJob) job).taskScheduler == null) {
                ((AbstractJob) job).taskScheduler = taskScheduler;
                ((AbstractJob) job).engine = engine;
            }
            jobs.put(job.getName(), job);
        }
    }

    @Override
    public IJob getJob(String name) {
        return jobs.get(name);
    }

    @Override
    public List<IJob> getJobs() {
        return new ArrayList<>(jobs.values());
    }

    @Override
    public List<JobDefinition> getCustomJobDefinitions() {
        return new ArrayList<>(customJobDefinitions.values());
    }

    @Override
    public void saveJob(JobDefinition jobDefinition) {
        jobDefinition.setLastUpdateTime(new Date());
        if (jobDefinition.getCreateTime() == null) {
            jobDefinition.setCreateTime(new Date());
        }
        if (jobDefinition.getJobType() == JobType.BUILT_IN) {
            IJob job = jobs.get(jobDefinition.getJobName());
            if (job instanceof AbstractJob) {
                ((AbstractJob) job).setJobDefinition(jobDefinition);
            }
            return;
        }
        AbstractJob job = createCustomJob(jobDefinition);
        customJobDefinitions.put(jobDefinition.getJobName(), jobDefinition);
        IJob old = jobs.remove(jobDefinition.getJobName());
        if (old != null) {
            old.stop();
        }
        job.setJobDefinition(jobDefinition);
        jobs.put(jobDefinition.getJobName(), job);
        if (started && jobDefinition.isAutomaticStartup()) {
            job.start();
        }
    }

    protected AbstractJob createCustomJob(JobDefinition definition) {
        String expression = definition.getJobExpression();
        if (definition.getJobType() == JobType.JAVA && expression != null && !expression.isBlank()) {
            try {
                AbstractJob job = (AbstractJob) engine.getExtensionService().getCompiledClass(expression);
                job.jobName = definition.getJobName();
                job.engine = engine;
                job.parameterService = engine.getParameterService();
                job.taskScheduler = taskScheduler;
                return job;
            } catch (Exception e) {
                throw new IllegalStateException("Could not compile the job " + definition.getJobName(), e);
            }
        }
        return new AbstractJob(definition.getJobName(), engine, taskScheduler) {
            @Override
            public JobDefaults getDefaults() {
                return new JobDefaults();
            }

            @Override
            protected void doJob(boolean force) throws Exception {
                if (definition.getJobType() == JobType.SQL) {
                    for (String sql : expression.split(";")) {
                        if (!sql.isBlank()) {
                            engine.getSqlTemplate().update(sql.trim());
                        }
                    }
                } else if (definition.getJobType() != JobType.JAVA) {
                    bsh.Interpreter interpreter = new bsh.Interpreter();
                    interpreter.set("engine", engine);
                    interpreter.eval(expression);
                }
            }
        };
    }

    @Override
    public void saveJobAsCopy(JobDefinition jobDefinition) {
        saveJob(jobDefinition);
    }

    @Override
    public void renameJob(String oldName, JobDefinition jobDefinition) {
        removeJob(oldName);
        saveJob(jobDefinition);
    }

    @Override
    public void removeJob(String name) {
        customJobDefinitions.remove(name);
        IJob job = jobs.remove(name);
        if (job != null) {
            job.stop();
        }
    }

    public synchronized void startJobs() {
        for (JobDefinition definition : customJobDefinitions.values()) {
            jobs.computeIfAbsent(definition.getJobName(), name -> {
                AbstractJob job = createCustomJob(definition);
                job.setJobDefinition(definition);
                return job;
            });
        }
        for (IJob job : jobs.values()) {
            JobDefinition definition = job.getJobDefinition();
            boolean auto = definition.isAutomaticStartup();
            if (definition.getJobName() != null && engine.getParameterService() != null) {
                auto = engine.getParameterService().is(definition.getStartParameter(), auto);
            }
            if (auto) {
                job.start();
            }
        }
        started = true;
    }

    public synchronized void stopJobs() {
        for (IJob job : jobs.values()) {
            job.stop();
        }
        started = false;
    }

    public void destroy() {
        stopJobs();
        taskScheduler.shutdown();
    }

    @Override
    public boolean isStarted() {
        return started;
    }
}
