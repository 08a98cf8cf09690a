/*
 * Compares one table between two nodes at chunk granularity by matching each node's chunk file of
 * start key values and checksums. The target node builds its chunk file first; when the status is
 * STATUS_NEEDS_REPAIR, the requester pulls the chunk resource, passing the target node id and then
 * the source node id. The source node waits until the copied file, stored under the name with the
 * "-remote" suffix, is DONE. It then builds its own chunks from the remote ranges and merge-joins
 * the two lists. The outcome lands in the shared CompareTableStatus, which is saved through the
 * compare service and steers the row step.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.beanutils.BeanUtils;
import org.norsator.exception.IoException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagedResource.State;
import org.norsator.symmetric.model.ProcessInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkCompareHandler extends AbstractCompareService {

    final protected Logger log = LoggerFactory.getLogger(ChunkCompareHandler.class);

    /**
     * Pulls compare resources between the source and target nodes.
     */
    protected ResourceTransferHandler requester;

    /**
     * Writes the local chunk file; the source passes it the remote ranges and the target passes
     * null.
     */
    protected CompareChunker chunkBuilder;

    /**
     * engine and compareService are inherited fields; the helpers are built here so they share
     * this handler's engine and service.
     */
    public ChunkCompareHandler(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
        this.requester = new ResourceTransferHandler(engine, compareService);
        this.chunkBuilder = new CompareChunker(engine, compareService);
    }

    public void processChunks(CompareTableStatus status, ProcessInfo processInfo) {
        IStagedResource resource = findResource(status, CompareConstants.CHUNK_RESOURCE);
        // The target chunks only when no finished chunk file exists, so a repeated call reuses the
        // earlier file instead of rebuilding it.
        if (isTarget(status) && (resource == null || !resource.exists() || resource.getState() != State.DONE)) {
            chunkBuilder.chunk(status, null, isSource(status), processInfo);
            // Looked up again because the chunker leaves its output in staged storage.
            resource = findResource(status, CompareConstants.CHUNK_RESOURCE);
        }
        if (status.getStatus().equals(CompareConstants.STATUS_NEEDS_REPAIR)) {
            requester.pullResource(status, CompareConstants.CHUNK_RESOURCE, status.getTargetNodeId(), status.getSourceNodeId());
        }
        if (isSource(status)) {
            IStagedResource resourceRemote = findResource(status, CompareConstants.CHUNK_RESOURCE + CompareConstants.REMOTE_SUFFIX);
            if (resourceRemote != null && resourceRemote.exists() && resourceRemote.getState() == State.DONE) {
                // Built once per step; the chunker receives the remote ranges so the local chunks
                // can be matched range by range with the target's.
                if (resource == null || !resource.exists() || resource.getState() != State.DONE) {
                    List<ChunkRange> chunks = new ArrayList<>();
                    try {
                        ChunkRange.readChunkFile(resourceRemote, chunks, null);
                    } catch (IOException e) {
                        throw new IoException(e);
                    } finally {
                        // Closed in finally so the remote file is released even when reading
                        // fails.
                        resourceRemote.close();
                    }
                    chunkBuilder.chunk(status, chunks, isSource(status), processInfo);
                    resource = findResource(status, CompareConstants.CHUNK_RESOURCE);
                }
                // Nothing is compared and the status is left unchanged in this call unless the
                // local chunk file is finished.
                if (resource != null && resource.exists() && resource.getState() == State.DONE) {
                    setStatusIfNotSet(status, CompareConstants.STATUS_SELECTED);
                    compareChunkLists(status, resource, resourceRemote, processInfo);
                }
            }
        }
    }

    /**
     * Merge-joins the local and remote chunk lists, which must both be ordered by start key values
     * as the comparator orders them. Equal starts compare checksums. A local chunk with no remote
     * partner is recorded as B, or as E once the remote list is exhausted; a remote chunk with no
     * local partner is only logged. Example: local starts 1,100,200 and remote starts 1,100 with a
     * checksum mismatch at 100 give one match, one diff and the diff list "2,E".
     */
    protected void compareChunkLists(CompareTableStatus status, IStagedResource resource, IStagedResource resourceRemote,
            ProcessInfo processInfo) {
        processInfo.setStatus(ProcessInfo.ProcessStatus.PROCESSING);
        processInfo.setCurrentDataCount(0);
        long ts = System.currentTimeMillis();
        Map<String, Object> statMap = new HashMap<>();
        List<ChunkRange> chunks = new ArrayList<>();
        List<ChunkRange> chunksRemote = new ArrayList<>();
        try {
            ChunkRange.readChunkFile(resource, chunks, null);
            // Only the remote file supplies statistics, which are copied onto the status bean
            // later.
            ChunkRange.readChunkFile(resourceRemote, chunksRemote, statMap);
        } catch (IOException e) {
            throw new IoException(e);
        }
        StringBuilder chunkDiff = new StringBuilder();
        int chunkMatchCount = 0;
        int chunkDiffCount = 0;
        Comparator<String[]> comparator = new StartIndexComparator(0);
        Iterator<ChunkRange> iter = chunks.iterator();
        Iterator<ChunkRange> iterRemote = chunksRemote.iterator();
        ChunkRange chunk = iter.hasNext() ? iter.next() : null;
        ChunkRange chunkRemote = iterRemote.hasNext() ? iterRemote.next() : null;
        // Counts positions in the remote list, so numbers in the diff list are 1-based remote
        // chunk indexes.
        int chunkIndex = 1;
        while (chunk != null || chunkRemote != null) {
            // A null side means that list is exhausted, so the other side is treated as the
            // smaller one and drained.
            int compare = chunk == null ? 1 : chunkRemote == null ? -1
                    : Objects.compare(chunk.getStartPkValues(), chunkRemote.getStartPkValues(), comparator);
            if (compare == 0) {
                if (chunk.getChecksum() != chunkRemote.getChecksum()) {
                    appendDiff(chunkDiff, chunkIndex);
                    chunkDiffCount++;
                } else {
                    chunkMatchCount++;
                }
                chunk = iter.hasNext() ? iter.next() : null;
                chunkRemote = iterRemote.hasNext() ? iterRemote.next() : null;
                chunkIndex++;
            } else if (compare < 0) {
                // Local-only chunks do not advance chunkIndex, since they have no remote position.
                appendDiff(chunkDiff, (chunkRemote == null ? CompareConstants.DIFF_MARK_END : CompareConstants.DIFF_MARK_BEGIN));
                chunk = iter.hasNext() ? iter.next() : null;
            } else {
                log.warn("Missing local chunk for remote chunk {}", chunkRemote);
                chunkRemote = iterRemote.hasNext() ? iterRemote.next() : null;
                chunkIndex++;
            }
            processInfo.incrementCurrentDataCount();
        }
        status.setChunkCompareMillis(System.currentTimeMillis() - ts);
        status.setChunkMatchCount(chunkMatchCount);
        status.setChunkDiffCount(chunkDiffCount);
        status.setChunkDiffList(chunkDiff.length() > 0 ? chunkDiff.toString() : null);
        // Any difference drops the level to row and marks repair as needed, which makes the row
        // step filter down to the differing chunks; otherwise the compare is complete at chunk
        // level.
        status.setLevel(chunkDiffCount > 0 ? CompareConstants.LEVEL_ROW : CompareConstants.LEVEL_CHUNK);
        status.setStatus(chunkDiffCount > 0 ? CompareConstants.STATUS_NEEDS_REPAIR : CompareConstants.STATUS_COMPLETE);
        status.setErrorFlag(false);
        status.setErrorMessage(null);
        try {
            // Map keys become bean property names; a failure to copy is only logged, so the
            // comparison results are still saved.
            BeanUtils.populate(status, statMap);
        } catch (Exception e) {
            log.warn("Unable to update statistics for compare request {}-{} step {} because: {}: {}", status.getSourceNodeId(),
                    status.getCompareId(), status.getStepNumber(), e.getClass().getName(), e.getMessage());
        }
        compareService.updateCompareTableStatus(status);
        // Staged resources are cleaned up here only on a full match.
        if (chunkDiffCount == 0) {
            cleanUp(status);
        }
        log.info("Compared chunks of table {} for compare request {}: compareMillis={} matchCount={} diffCount={} diffList={}",
                isSource(status) ? status.getSourceTableName() : status.getTargetTableName(), status.getNodeCompareIdStep(),
                status.getChunkCompareMillis(), status.getChunkMatchCount(), status.getChunkDiffCount(), status.getChunkDiffList());
    }

    /**
     * Joins values with commas, adding a separator only after the first entry; for example,
     * appending 2 and then "E" yields "2,E".
     */
    protected void appendDiff(StringBuilder chunkDiff, Object value) {
        if (chunkDiff.length() > 0) {
            chunkDiff.append(CompareConstants.COMMA_CHAR);
        }
        chunkDiff.append(value);
    }

}
