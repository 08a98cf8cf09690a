/*
 * Scheduled job that calls the engine's data refresh service on each run. It is disabled by
 * default, and its default six-field cron expression fires daily at midnight.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.service.IProDataRefreshService;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.job.AbstractJob;
import org.norsator.symmetric.job.JobDefaults;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class DataRefreshJob extends AbstractJob implements IBuiltInExtensionPoint {
    
    /**
     * Refresh mode names held as string constants.
     */
    public static final String REFRESH_AUTO="auto";
    public static final String REFRESH_DIFFERENCES="differences";
    public static final String REFRESH_FULL="full";
    
    /**
     * This constructor does not call the named super constructor, so it sets the engine, job name
     * and parameter service on the inherited fields itself.
     */
    public DataRefreshJob(ISymmetricEngine engine) {
        this.engine = engine;
        jobName = "Data Refresh";
        parameterService = engine.getParameterService();
    }
    
    public DataRefreshJob(ISymmetricEngine engine, ThreadPoolTaskScheduler taskScheduler) {
        super("Data Refresh", engine, taskScheduler);
    }

    public JobDefaults getDefaults() {
        return new JobDefaults().enabled(false).schedule("0 0 0 * * *").description("Sends a data refresh for any table routing configurations that specify it.");
    }

    protected void doJob(boolean force) throws Exception {
        // With no engine the run does nothing; otherwise the refresh service is found as an
        // extension point each time and asked to process.
        if(engine != null) {
            IProDataRefreshService refreshService = engine.getExtensionService().getExtensionPoint(IProDataRefreshService.class);
            refreshService.process();
        }
    }

}
