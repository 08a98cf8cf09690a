/*
 * Compares a table row by row between two nodes and prepares repair output. Each node first
 * produces a sorted row file. When the chunk step found differences, the file is filtered down to
 * the differing chunks. Otherwise the initiating node extracts it in full, and the other node does
 * so once the step is selected or needs repair. The target's file is pulled to the source, which
 * merges both streams key by key. It counts matches, differences, missing rows and extra rows, and
 * hands each mismatch to a writer that fills the repair resource. The step then ends as complete,
 * or at field level needing repair.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.norsator.db.model.Table;
import org.norsator.exception.IoException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.csv.CsvReader;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagedResource.State;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.ProcessInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RowCompareHandler extends AbstractCompareService {

    final protected Logger log = LoggerFactory.getLogger(RowCompareHandler.class);

    protected ResourceTransferHandler requester;

    /**
     * Produces this node's row file when no chunk differences narrow the work.
     */
    protected RowExtractor rowProcessor;

    /**
     * Called instead of the extractor when the chunk step reported differences.
     */
    protected RowFilter diffProcessor;

    public RowCompareHandler(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
        this.requester = new ResourceTransferHandler(engine, compareService);
        this.rowProcessor = new RowExtractor(engine, compareService);
        this.diffProcessor = new RowFilter(engine, compareService);
    }

    public void compareRows(CompareTableStatus status, ProcessInfo processInfo) {
        // Tracks whether this call changed the status without saving it; only the source saves it
        // at the end.
        boolean statusNeedsUpdate = false;
        String resourceName = getResourceName(status);
        IStagedResource resource = findResource(status, resourceName);
        // Rows are produced only when no finished row file exists under this name, so a rerun
        // reuses it.
        if (resource == null || !resource.exists() || resource.getState() != State.DONE) {
            // Filter when difference detected at chunk level
            if (status.getChunkDiffCount() > 0) {
                diffProcessor.filterRows(status, isSource(status), processInfo);
                statusNeedsUpdate = true;
            }
            // Pull remote compare status and extract as necessary
            else if (isInitiator(status.getCompareRequest())) {
                requester.pullRemoteStatus(status);
                rowProcessor.extractRows(status, isSource(status), processInfo);
                // The initiator saves here only when it is the source node, since pulling the
                // remote status and extracting may have changed the status.
                if (status.getSourceNodeId().equals(engine.getNodeId())) {
                    compareService.updateCompareTableStatus(status);
                }
            }
            // Otherwise extract rows on a non-initiating node when repair is needed or the table is selected
            else if (status.getStatus().equals(CompareConstants.STATUS_NEEDS_REPAIR)
                    || status.getStatus().equals(CompareConstants.STATUS_SELECTED)) {
                rowProcessor.extractRows(status, isSource(status), processInfo);
                statusNeedsUpdate = true;
            }
            // Looked up again because the producers leave their output in staged storage.
            resource = findResource(status, resourceName);
        }
        // A failed pull is held back so the source can still compare files already present and
        // save its status; the error is rethrown at the end.
        RuntimeException e = null;
        if (status.getStatus().equals(CompareConstants.STATUS_NEEDS_REPAIR)) {
            try {
                requester.pullResource(status, resourceName, status.getTargetNodeId(), status.getSourceNodeId());
            } catch (RuntimeException ex) {
                e = ex;
            }
        }
        if (isSource(status)) {
            IStagedResource resourceRemote = findResource(status, resourceName + CompareConstants.REMOTE_SUFFIX);
            if (resourceRemote != null && resourceRemote.exists() && resourceRemote.getState() == State.DONE && resource != null
                    && resource.exists() && resource.getState() == State.DONE) {
                setStatusIfNotSet(status, CompareConstants.STATUS_SELECTED);
                compareRowStreams(status, resource, resourceRemote, true, processInfo);
                // compareRowStreams saves the status itself, so the final save is skipped.
                statusNeedsUpdate = false;
            }
        }
        if (isSource(status) && statusNeedsUpdate) {
            compareService.updateCompareTableStatus(status);
        }
        if (e != null) {
            throw e;
        }
    }

    /**
     * Merge-joins two sorted row files. Each record holds a marker, then a checksum at index 1,
     * then from index 2 the row data given to the writer; the comparator is built with that same
     * offset 2. Equal keys count as a match when the checksums agree or either side is marked
     * "if", and as a diff otherwise. A smaller source key is missing on the target, and a smaller
     * target key is extra. Example: source keys 1,2,4 and target keys 1,3,4 with equal checksums
     * give 2 matches, 1 missing and 1 extra.
     */
    protected void compareRowStreams(CompareTableStatus status, IStagedResource resourceSrc, IStagedResource resourceTgt,
            boolean isSource, ProcessInfo processInfo) {
        processInfo.setCurrentDataCount(0);
        processInfo.setStatus(ProcessInfo.ProcessStatus.PROCESSING);
        long ts = System.currentTimeMillis(), compareTs = ts, count = 0;
        Map<String, Object> statMap = new HashMap<>();
        String[] statColumnsSrc = null, statColumnsTgt = null, tokensSrc, tokensTgt, tokensSrcLastDiff = null;
        IStagedResource resourceRepair = null;
        Table table = null;
        // The table and the repair resource are prepared only when the request asks for a script
        // or a repair.
        if (status.getCompareRequest().isUseScript() || status.getCompareRequest().isUseRepair()) {
            table = getTable(status, isSource);
            resourceRepair = createResource(status, CompareConstants.REPAIR_RESOURCE);
        }
        Node targetNode = findNode(status.getTargetNodeId(), status.getCompareRequest());
        CompareWriter writer = null;
        // The engine parameter chooses CSV batch output or SQL statements for the repair resource;
        // either writer is given the target node's database name.
        if (engine.getParameterService().is("compare.repair.batch.csv")) {
            writer = new CsvDataWriter(engine, status, table, targetNode.getDatabaseName(), resourceRepair);
        } else {
            writer = new SqlStatementWriter(engine, status, table, targetNode.getDatabaseName(), resourceRepair);
        }
        try (CsvReader readerSrc = CsvUtils.getCsvReaderDquote(new InputStreamReader(resourceSrc.getInputStream()));
                CsvReader readerTgt = CsvUtils.getCsvReaderDquote(new InputStreamReader(resourceTgt.getInputStream()));) {
            Comparator<String[]> comparator = new StartIndexComparator(2);
            // The loop treats an empty token array as the end of that stream.
            readerSrc.readRecord();
            readerTgt.readRecord();
            tokensSrc = readerSrc.getValues();
            tokensTgt = readerTgt.getValues();
            // begin is called before any row is written, and end runs in finally even if the
            // comparison fails.
            writer.begin();
            while (tokensSrc.length != 0 || tokensTgt.length != 0) {
                // Rows are compared only when each side is at a data or in-flight row or at its end.
                // Statistics rows are consumed first in the else branch.
                if ((tokensSrc.length == 0 || isRowRecord(tokensSrc))
                        && (tokensTgt.length == 0 || isRowRecord(tokensTgt))) {
                    int compareTo = Objects.compare(tokensSrc, tokensTgt, comparator);
                    if (compareTo == 0) {
                        if (tokensSrc[1].equals(tokensTgt[1]) || tokensSrc[0].equals(CompareConstants.IGNORE_ROW_MARKER)
                                || tokensTgt[0].equals(CompareConstants.IGNORE_ROW_MARKER)) {
                            status.incrementRowMatchCount();
                        } else {
                            status.incrementRowDiffCount();
                            writer.writeDifferentRow(ArrayUtils.subarray(tokensSrc, 2, tokensSrc.length));
                            // Remembered so that a later source row with the same key can be
                            // detected as a duplicate.
                            tokensSrcLastDiff = tokensSrc;
                        }
                        readerSrc.readRecord();
                        readerTgt.readRecord();
                        tokensSrc = readerSrc.getValues();
                        tokensTgt = readerTgt.getValues();
                    } else if (compareTo < 0) {
                        // Seeing the key of the last differing source row again means the source
                        // holds several rows with one key, which the merge cannot pair, so the
                        // compare is aborted.
                        if (tokensSrcLastDiff != null && Objects.compare(tokensSrc, tokensSrcLastDiff, comparator) == 0) {
                            throw new CompareAbortException("Table " + status.getSourceTableName() + " with pk columns of "
                                    + ArrayUtils.toString(table != null ? table.getPrimaryKeyColumnNames() : null)
                                    + " cannot be compared because it has multiple rows for the same pk value of "
                                    + ArrayUtils.toString(ArrayUtils.subarray(tokensSrc, 2, tokensSrc.length)));
                        }
                        status.incrementRowMissingCount();
                        writer.writeMissingRow(ArrayUtils.subarray(tokensSrc, 2, tokensSrc.length));
                        readerSrc.readRecord();
                        tokensSrc = readerSrc.getValues();
                    } else if (compareTo > 0) {
                        status.incrementRowExtraCount();
                        writer.writeExtraRow(ArrayUtils.subarray(tokensTgt, 2, tokensTgt.length));
                        readerTgt.readRecord();
                        tokensTgt = readerTgt.getValues();
                    }
                } else {
                    // Both sides may consume a stats row in the same pass; a row record waits
                    // until the other side is also at a row or at its end.
                    if (tokensSrc.length > 0 && !isRowRecord(tokensSrc)) {
                        statColumnsSrc = collectStats(tokensSrc, statColumnsSrc, statMap);
                        readerSrc.readRecord();
                        tokensSrc = readerSrc.getValues();
                    }
                    if (tokensTgt.length > 0 && !isRowRecord(tokensTgt)) {
                        statColumnsTgt = collectStats(tokensTgt, statColumnsTgt, statMap);
                        readerTgt.readRecord();
                        tokensTgt = readerTgt.getValues();
                    }
                }
                // count includes statistics records as well as compared rows, and rises once per
                // pass even when both sides moved.
                ++count;
                processInfo.incrementCurrentDataCount();
                // Checked on every pass so an interrupted thread stops the compare promptly.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IoException("This thread was interrupted");
                }
                // At most once a minute, refreshes the "Compare" cluster lock and logs elapsed
                // seconds and records processed.
                if ((System.currentTimeMillis() - compareTs) > (1000 * 60)) {
                    engine.getClusterService().refreshLock("Compare");
                    log.info("Comparing rows for compare request {} for table {} for {} seconds and {} rows",
                            status.getNodeCompareIdStep(), status.getTargetTableName(), ((System.currentTimeMillis() - ts) / 1000),
                            count);
                    compareTs = System.currentTimeMillis();
                }
            }
        } catch (IOException e) {
            // Marks the writer as failed before end runs in finally.
            writer.setInError(true);
            throw new IoException(e);
        } finally {
            try {
                writer.end();
                resourceSrc.close();
                resourceTgt.close();
            } catch (IOException e) {
                throw new IoException(e);
            }
        }
        try {
            // Statistics gathered from both files are copied onto status bean properties; a
            // failure is only logged.
            BeanUtils.populate(status, statMap);
        } catch (Exception e) {
            log.warn("Unable to update statistics for compare request {}-{} step {} because: {}: {}", status.getSourceNodeId(),
                    status.getCompareId(), status.getStepNumber(), e.getClass().getName(), e.getMessage());
        }
        // Time spent inside the writer is reported separately as repair query time and subtracted
        // from the compare time.
        status.setRowCompareMillis(System.currentTimeMillis() - ts - writer.getProcessingTime());
        status.setRepairQueryMillis(writer.getProcessingTime());
        status.setMatchFlag(status.getRowDiffCount() == 0 && status.getRowMissingCount() == 0 && status.getRowExtraCount() == 0);
        // Finishes here when all rows matched or no repair output was requested. Otherwise
        // LEVEL_FIELD and STATUS_NEEDS_REPAIR hand the step to the repair handler, which pulls the
        // repair resource.
        if (status.isMatchFlag()
                || (!status.getCompareRequest().isUseRepair() && !status.getCompareRequest().isUseScript())) {
            status.setStatus(CompareConstants.STATUS_COMPLETE);
            cleanUp(status);
        } else {
            status.setLevel(CompareConstants.LEVEL_FIELD);
            status.setStatus(CompareConstants.STATUS_NEEDS_REPAIR);
        }
        compareService.updateCompareTableStatus(status);
        log.info("Compared {} rows for compare request {} for table {} in {} seconds: match={} diff={} miss={} extra={}", count,
                status.getNodeCompareIdStep(), status.getTargetTableName(), ((System.currentTimeMillis() - ts) / 1000),
                status.getRowMatchCount(), status.getRowDiffCount(), status.getRowMissingCount(), status.getRowExtraCount());
    }

    // A data row ("cs") or an in-flight row ("if"); anything else is a statistics row
    protected boolean isRowRecord(String[] tokens) {
        // tokens must hold at least one element; both callers check the length first.
        return tokens[0].equals(CompareConstants.IGNORE_ROW_MARKER) || tokens[0].equals(CompareConstants.DATA_ROW_MARKER);
    }

    // Remembers the stats header row and maps the values of a following stats row onto its column names
    protected String[] collectStats(String[] tokens, String[] statColumns, Map<String, Object> statMap) {
        // A stats row seen before any header row is ignored. Both files share one map, so a name
        // found in both keeps the value read last. Example: the header stats_columns,rows,bytes
        // followed by stats,10,500 puts rows=10 and bytes=500.
        if (tokens[0].equals("stats_columns")) {
            statColumns = tokens;
        } else if (tokens[0].equals("stats") && statColumns != null) {
            for (int i = 1; i < statColumns.length; ++i) {
                statMap.put(statColumns[i], tokens[i]);
            }
        }
        return statColumns;
    }
}
