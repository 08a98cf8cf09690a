/*
 * Applies the repair file produced by the row compare on the target node and closes out the step
 * on both nodes. When the status is STATUS_NEEDS_REPAIR, the requester pulls the repair resource,
 * passing the source node id and then the target node id. On the target, a DONE "-remote" repair
 * file is loaded when the request asks for repair. Otherwise it is only acknowledged by marking
 * the step finished. On the source, a finished step is cleaned up and marked OK with an end time.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagedResource.State;
import org.norsator.symmetric.model.ProcessInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepairHandler extends AbstractCompareService {

    final protected Logger log = LoggerFactory.getLogger(RepairHandler.class);

    /**
     * Pulls repair resources between nodes.
     */
    protected ResourceTransferHandler requester;

    public RepairHandler(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
        this.requester = new ResourceTransferHandler(engine, compareService);
    }

    public void processRepairs(CompareTableStatus status, ProcessInfo processInfo) {
        // Runs before the pull, so a source whose step already finished is closed as OK and skips
        // the pull below.
        if (isSource(status) && status.getStatus().equals(CompareConstants.STATUS_FINISHED)) {
            cleanUp(status);
            status.setStatus(CompareConstants.STATUS_OK);
            status.setEndTime(new Date());
            compareService.updateCompareTableStatus(status);
        }
        if (status.getStatus().equals(CompareConstants.STATUS_NEEDS_REPAIR)) {
            requester.pullResource(status, CompareConstants.REPAIR_RESOURCE, status.getSourceNodeId(), status.getTargetNodeId());
        }
        // A finished target has nothing left to apply.
        if (isTarget(status) && !status.getStatus().equals(CompareConstants.STATUS_FINISHED)) {
            IStagedResource resource = findResource(status, CompareConstants.REPAIR_RESOURCE + CompareConstants.REMOTE_SUFFIX);
            if (resource != null && resource.exists() && resource.getState() == State.DONE) {
                if (status.getCompareRequest().isUseRepair()) {
                    setStatusIfNotSet(status, CompareConstants.STATUS_SELECTED);
                    repairTable(status, processInfo, resource);
                } else {
                    status.setStatus(CompareConstants.STATUS_FINISHED);
                    compareService.updateCompareTableStatus(status);
                    cleanUp(status);
                }
            }
        }
    }

    /**
     * Loads the repair rows with resume and retry. Attempt resources are named repair-remote-1,
     * repair-remote-2 and so on. The loop takes each finished one as the new input and stops at
     * the first missing or unfinished name, which is created as this attempt's output. Example:
     * with repair-remote-1 DONE and repair-remote-2 absent, the input is repair-remote-1, the
     * output is repair-remote-2 and attemptCount is 2.
     */
    protected void repairTable(CompareTableStatus status, ProcessInfo processInfo, IStagedResource resource) {
        long ts = System.currentTimeMillis();
        log.info("Repairing data for compare request {} for table {}", status.getNodeCompareIdStep(), status.getTargetTableName());
        String name = CompareConstants.REPAIR_RESOURCE + CompareConstants.REMOTE_SUFFIX;
        IStagedResource lastResource = null;
        int attemptCount = 1;
        while (attemptCount <= CompareConstants.MAX_REPAIR_ATTEMPTS) {
            String nextName = name + "-" + attemptCount;
            lastResource = findResource(status, nextName);
            if (lastResource == null || !lastResource.exists() || lastResource.getState() != State.DONE) {
                lastResource = createResource(status, nextName);
                break;
            }
            resource = lastResource;
            log.info("Resuming repair for compare request {} for table {} with {}", status.getNodeCompareIdStep(),
                    status.getTargetTableName(), resource.getFile().getName());
            attemptCount++;
        }
        int appliedCount = 0;
        int rejectedCount = 0;
        Exception exception = null;
        try {
            ChunkExtractCallback loader = null;
            // The first line of the file picks the loader: a line starting with "nodeid" means
            // batch CSV, and anything else a SQL script.
            if (isBatchCsvResource(resource)) {
                loader = new StagedDataTransport();
            } else {
                loader = new SqlScriptExecutor();
            }
            // The loader receives both the input and this attempt's output resource, along with
            // the attempt number.
            loader.extract(engine, status, processInfo, resource, lastResource, attemptCount);
            appliedCount = loader.getAppliedCount();
            rejectedCount = loader.getRejectedCount();
        } catch (Exception e) {
            status.setErrorFlag(true);
            status.setErrorMessage(e.getClass().getName() + (e.getMessage() != null ? ": " + e.getMessage() : ""));
            exception = e;
        }
        // Marking the output DONE when rows were rejected lets the next call find it and use it as
        // its input.
        if (exception == null && rejectedCount > 0) {
            lastResource.setState(State.DONE);
        }
        long repairMillis = (System.currentTimeMillis() - ts);
        status.setRepairLoadMillis(repairMillis);
        status.setRepairRejectCount(rejectedCount);
        if (exception != null) {
            log.error("Failed to repair compare request " + status.getNodeCompareIdStep() + " for table "
                    + status.getTargetTableName(), exception);
        } else {
            log.info("Repaired data for compare request {} for table {} with {} rows applied {}in {} seconds",
                    status.getNodeCompareIdStep(), status.getTargetTableName(), appliedCount, (rejectedCount == 0 ? "" : "and "
                            + rejectedCount + " rows rejected "), repairMillis / 1000);
        }
        // Retries only while rows are rejected, the run was the first attempt or applied some
        // rows, and attempts remain. Example: a third attempt that applies 0 rows and rejects 4
        // stops; a first attempt that rejects 4 retries.
        boolean retryRejects = rejectedCount > 0 && (attemptCount == 1 || appliedCount > 0)
                && attemptCount < CompareConstants.MAX_REPAIR_ATTEMPTS;
        // When retrying, the status is saved without STATUS_FINISHED, so the target branch of
        // processRepairs stays open for another attempt.
        if (exception != null || !retryRejects) {
            status.setStatus(CompareConstants.STATUS_FINISHED);
            cleanUp(status);
        }
        compareService.updateCompareTableStatus(status);
    }

    protected boolean isBatchCsvResource(IStagedResource resource) throws IOException {
        boolean isBatchCsv = false;
        // Reading opens the resource's input stream, so the resource is closed in finally even
        // when the read fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.getInputStream()))) {
            String line = reader.readLine();
            isBatchCsv = line != null && line.startsWith("nodeid");
        } finally {
            resource.close();
        }
        return isBatchCsv;
    }

}
