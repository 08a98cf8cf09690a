/*
 * Holds the latest reported BatchStatus in memory in two maps. The first is keyed by node and
 * batch id alone. The second nests the same key under each load request id. The add methods
 * overwrite any earlier entry with the same key, so a later report replaces an earlier one. The
 * getters return null when nothing has been cached. Nothing is ever removed from either map.
 */
package com.norsator.symmetric.console.remote;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.model.OutgoingBatch;

/**
 * Keeps the reported batch statuses in memory, by node and batch id, and per load request.
 */
public class BatchStatusService implements IBatchStatusService, IBuiltInExtensionPoint {

    /**
     * A lookup only hits when OutgoingBatch.getNodeBatchId builds the same string as
     * BatchStatus.getNodeBatchId did when the entry was added.
     */
    private Map<String, BatchStatus> statusByNodeBatchId = new ConcurrentHashMap<String, BatchStatus>();

    /**
     * The outer key is the load request id. Each inner map is keyed the same way as
     * statusByNodeBatchId.
     */
    private Map<Long, Map<String, BatchStatus>> loadStatusByRequestId = new ConcurrentHashMap<Long, Map<String, BatchStatus>>();

    @Override
    public BatchStatus getLatestStatus(OutgoingBatch batch) {
        return statusByNodeBatchId.get(batch.getNodeBatchId());
    }

    @Override
    public void addToCache(BatchStatus status) {
        statusByNodeBatchId.put(status.getNodeBatchId(), status);
    }

    @Override
    public BatchStatus getLatestLoadStatus(long requestId, OutgoingBatch batch) {
        Map<String, BatchStatus> statusByNodeBatch = loadStatusByRequestId.get(requestId);
        // An unknown request id gives null instead of a NullPointerException.
        return statusByNodeBatch != null ? statusByNodeBatch.get(batch.getNodeBatchId()) : null;
    }

    @Override
    public void addToLoadCache(long requestId, BatchStatus status) {
        // computeIfAbsent creates a request's inner map atomically, so concurrent first reports
        // for one request land in a single map.
        loadStatusByRequestId.computeIfAbsent(requestId, id -> new ConcurrentHashMap<String, BatchStatus>())
                .put(status.getNodeBatchId(), status);
    }

}
