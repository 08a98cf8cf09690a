/*
 * Starts one client engine on H2, finds the job registered as Compare, queues one compare request
 * through the compare extension point and runs the job once, then counts the requests still marked
 * unprocessed. The engine is destroyed in the finally block, so a failed assertion does not leave
 * it running for later tests.
 */
package com.norsator.symmetric.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsator.symmetric.H2Engines;
import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.service.ICompareService;

import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.job.IJob;

/**
 * The extension list registers the Compare job, and without a key a run stops at the licence
 * check: a waiting compare request stays unprocessed.
 */
class CompareJobTest {

    @Test
    void compareJobRunsAndStopsAtTheLicenceCheck() {
        Properties p = H2Engines.properties("corp-000", "corp", "000", "compare-job");
        ClientSymmetricEngine engine = new ClientSymmetricEngine(p, false);
        try {
            assertTrue(engine.start());
            IJob job = engine.getJobManager().getJob("Compare");
            // The schedule is compared as the text the job was registered with.
            assertEquals("10000", job.getSchedule());

            CompareRequest request = new CompareRequest();
            request.setSourceNodeId(engine.getNodeId());
            request.setTargetNodeId("001");
            request.setTriggerId("item");
            request.setRouterId("corp_2_store");
            request.setCreateTime(new Date());
            engine.getExtensionService().getExtensionPoint(ICompareService.class)
                    .insertCompareRequest(request);

            // invoke returns true for the run, yet the request queued above is not consumed, as
            // the count below shows.
            assertTrue(job.invoke(true));
            // Exactly one unprocessed row means the single request inserted above is still waiting
            // after the run.
            assertEquals(1, engine.getSqlTemplate().queryForInt("select count(*) from sym_compare_request where processed = 0"));
        } finally {
            engine.destroy();
        }
    }

}
