/*
 * Scheduled job that hands each run to the engine's compare service, which processes compare and
 * repair requests. The engine-only constructor sets the engine, job name, parameter service,
 * random start slot and logger itself. The scheduler constructor passes the name, engine and
 * scheduler to the base class and sets only the logger. Each run looks up the service as an
 * extension point and calls process.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.service.ICompareService;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.job.AbstractJob;
import org.norsator.symmetric.job.JobDefaults;
import org.norsator.util.RandomTimeSlot;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class CompareJob extends AbstractJob implements IBuiltInExtensionPoint {
    
    private static final String LOGGER_NAME = new EncodedString( new long[] { -9069305574497684794L, 5951051376182127758L, -581519527187446145L, -8853556592476929306L, -5691068824508493376L, -9219259800889827436L }).toString();

    public CompareJob(ISymmetricEngine engine) {
        super();
        this.engine = engine;
        jobName = "Compare";
        parameterService = engine.getParameterService();
        // The start slot is built from the node's external id and the job.random.max.start.time.ms
        // parameter.
        randomTimeSlot = new RandomTimeSlot(parameterService.getExternalId(), parameterService.getInt("job.random.max.start.time.ms"));
        log = LoggerFactory.getLogger(LOGGER_NAME);
    }
    
    public CompareJob(ISymmetricEngine engine, ThreadPoolTaskScheduler taskScheduler) {
        super("Compare", engine, taskScheduler);
        log = LoggerFactory.getLogger(LOGGER_NAME);
    }

    public JobDefaults getDefaults() {
        // The schedule string "10000" is used as given, and no enabled flag is set here, so the
        // JobDefaults default applies.
        return new JobDefaults().schedule("10000").description("Process compare and repair requests");
    }
    
    public void doJob(boolean force) throws Exception {
        // With no engine the run does nothing, and the service is looked up again on every run.
        if(engine != null) {
            ICompareService compareService = engine.getExtensionService().getExtensionPoint(ICompareService.class);
            compareService.process();
        }
    }
}
