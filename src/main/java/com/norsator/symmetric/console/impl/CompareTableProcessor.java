/*
 * Runs the table checksum step of a compare between a source node and a target node. compareTable
 * stages this node's "table" checksum through TableChecksumCompare when it is not yet DONE, and
 * hands the exchange with the partner node to ResourceTransferHandler. On the source side it waits
 * until both the local "table" and the pulled "table-remote" resources are DONE. compareResources
 * then reads a checksum and statistics from each with computeChecksum and decides the outcome. The
 * status is written back through the inherited compareService, and both helpers share the same
 * engine and service.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.norsator.exception.IoException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.csv.CsvReader;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.ProcessInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareTableProcessor extends AbstractCompareService {
    final protected Logger logger = LoggerFactory.getLogger(CompareTableProcessor.class);

    protected ResourceTransferHandler transferHandler;

    protected TableChecksumCompare stager;

    /**
     * Sets the inherited engine and compareService before building the helpers, so each helper is
     * given the same pair.
     */
    public CompareTableProcessor(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
        this.transferHandler = new ResourceTransferHandler(engine, compareService);
        this.stager = new TableChecksumCompare(engine, compareService);
    }

    /**
     * Stage the table checksum for this node if it is not staged yet, exchange it with the
     * partner node, and on the source side compare the local and remote checksums once both
     * staged resources are done. A failure while exchanging resources is rethrown at the end,
     * after the source side has had its chance to compare.
     */
    public void compareTable(CompareTableStatus status, ProcessInfo processInfo) {
        // Set only when this call staged the checksum; compareResources persists the status
        // itself, so the flag is cleared after it runs.
        boolean statusNeedsUpdate = false;
        IStagedResource resource = findResource(status, "table");
        // The checksum is restaged when the local "table" resource is absent, missing on disk, or
        // still being written.
        if (resource == null || !resource.exists()
                || resource.getState() != IStagedResource.State.DONE) {
            // The initiator first asks the remote node to start its side. A failure there is
            // thrown straight out, before any staging or held exception.
            if (isInitiator(status.getCompareRequest())) {
                transferHandler.pullRemoteStatus(status);
                status.setStatus("NE");
                stager.computeTableStats(status, isSource(status), processInfo);
                resource = findResource(status, "table");
                statusNeedsUpdate = true;
            } else if (status.getStatus().equals("NE") || status.getStatus().equals("SE")) {
                stager.computeTableStats(status, isSource(status), processInfo);
                resource = findResource(status, "table");
                statusNeedsUpdate = true;
            }
        }
        // Holds a transfer failure so the source side can still compare resources that are already
        // DONE.
        RuntimeException e = null;
        if (status.getStatus().equals("NE")) {
            // Push or pull the table resource between target and source. A failure is held
            // and rethrown after the source compare below
            try {
                transferHandler.syncResource(status, "table", status.getTargetNodeId(),
                        status.getSourceNodeId());
            } catch (RuntimeException ex) {
                e = ex;
            }
        }
        if (isSource(status)) {
            IStagedResource resourceRemote = findResource(status, "table-remote");
            // Both checksum files must exist and be DONE; otherwise this call makes no comparison.
            if (resourceRemote != null && resourceRemote.exists()
                    && resourceRemote.getState() == IStagedResource.State.DONE && resource != null
                    && resource.exists() && resource.getState() == IStagedResource.State.DONE) {
                processInfo.setStatus(ProcessInfo.ProcessStatus.PROCESSING);
                setStatusIfNotSet(status, "SE");
                compareResources(status, resource, resourceRemote);
                // compareResources has already called updateCompareTableStatus, so clearing the
                // flag avoids a second update below.
                statusNeedsUpdate = false;
            }
        }
        // Only the source persists here; the target never updates the status from this method.
        if (isSource(status) && statusNeedsUpdate) {
            compareService.updateCompareTableStatus(status);
        }
        if (e != null) {
            throw e;
        }
    }

    protected void compareResources(CompareTableStatus status, IStagedResource resource,
            IStagedResource resourceRemote) {
        // Both reads fill the same map, so for a column name present in both files the remote
        // value, read second, overwrites the local one.
        Map<String, Object> statMap = new HashMap<String, Object>();
        long checksum;
        long checksumRemote;
        try {
            checksum = computeChecksum(resource, statMap);
            checksumRemote = computeChecksum(resourceRemote, statMap);
        } catch (IOException e) {
            throw new IoException(e);
        }
        try {
            // Keys matching a writable property of status are copied onto it, converted from their
            // string values.
            BeanUtils.populate(status, statMap);
        } catch (Exception e) {
            // not important stats, just log at warning and move on 
            logger.warn("Unable to update statistics for compare request {}-{} step {} because: {}: {}", status.getSourceNodeId(),
                    status.getCompareId(), status.getStepNumber(), e.getClass().getName(), e.getMessage());
        }
        // Equal checksums end the step as CO with every source row counted as matched.
        if (checksum == checksumRemote) {
            status.setStatus("CO");
            status.setMatchFlag(true);
            status.setRowMatchCount(status.getSourceRowCount());
            status.setErrorFlag(false);
            status.setErrorMessage(null);
            cleanUp(status);
        } else if (status.getCompareRequest().isUseRowLevel() || status.getCompareRequest().isUseScript() ||
                status.getCompareRequest().isUseRepair()) {
            // Row level compare is needed, schedule it by chunk or by row
            if (status.getCompareRequest().isUseChunking() && status.getSourceRowCount() / getChunkSize(status.getSourceRowCount()) > 1) {
                status.setLevel("C");
                status.setStatus("NE");
            } else {
                status.setLevel("R");
                status.setStatus("NE");
            }
        } else {
            // Without row-level compare, script or repair, a mismatch still ends as CO, with
            // matchFlag false.
            status.setStatus("CO");
            status.setMatchFlag(false);
            status.setErrorFlag(false);
            status.setErrorMessage(null);
            // For example, 120 source rows and 100 target rows give rowMissingCount 20; 100 and
            // 120 give rowExtraCount 20; equal counts set neither.
            if (status.getSourceRowCount() > status.getTargetRowCount()) {
                status.setRowMissingCount(status.getSourceRowCount() - status.getTargetRowCount());
            } else if (status.getSourceRowCount() < status.getTargetRowCount()) {
                status.setRowExtraCount(status.getTargetRowCount() - status.getSourceRowCount());
            }
            cleanUp(status);
        }
        // Reached on every branch, including the NE branches that schedule chunk or row compares.
        compareService.updateCompareTableStatus(status);
        logger.info("Compared table {} for compare request {}: {}",
                isSource(status) ? status.getSourceTableName() : status.getTargetTableName(),
                status.getNodeCompareIdStep(),
                (checksum == checksumRemote ? "MATCHED" : "DIFFERENT"));
    }

    /**
     * Reads a staged CSV in which the first token tags each record. A "stats_columns" record names
     * columns, and a later "stats" record supplies values at the same indexes. A "cs" record
     * carries the checksum, the last one read winning. Records with one token are skipped, and a
     * file with no "cs" record yields 0.
     */
    protected long computeChecksum(IStagedResource resource, Map<String, Object> statMap)
            throws IOException {
        long checksum = 0;
        try (CsvReader reader = CsvUtils.getCsvReaderDquote(new InputStreamReader(resource.getInputStream()))) {
            String[] statsColumns = null;
            while (reader.readRecord()) {
                String[] tokens = reader.getValues();
                if (tokens.length > 1) {
                    if ("stats_columns".equals(tokens[0])) {
                        statsColumns = tokens;
                    } else if ("stats".equals(tokens[0])) {
                        if (statMap != null) {
                            for (int i = 1; i < tokens.length; i++) {
                                statMap.put(statsColumns[i], tokens[i]);
                            }
                        }
                    } else if ("cs".equals(tokens[0])) {
                        // A non-numeric value raises NumberFormatException, which is not an
                        // IOException and so passes through the wrapper in compareResources.
                        checksum = Long.parseLong(tokens[1]);
                    }
                }
            }
        } finally {
            // The staged resource is closed even when reading or parsing fails.
            resource.close();
        }
        return checksum;
    }

}
