package com.norsator.symmetric.console.remote;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.model.OutgoingBatch;

/**
 * Remembers the latest status that target nodes reported for outgoing batches, and for the batches
 * of each load request.
 */
public interface IBatchStatusService extends IExtensionPoint {

    /**
     * The latest status reported for the batch, or null.
     */
    public BatchStatus getLatestStatus(OutgoingBatch batch);

    public void addToCache(BatchStatus status);

    /**
     * The latest status reported for the batch within the load request, or null.
     */
    public BatchStatus getLatestLoadStatus(long requestId, OutgoingBatch batch);

    public void addToLoadCache(long requestId, BatchStatus status);

}
