/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Batch;
import org.norsator.symmetric.model.NodeBatchId;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.OutgoingBatchSummary;
import org.norsator.symmetric.model.OutgoingBatches;

public interface IOutgoingBatchService {

    OutgoingBatch findOutgoingBatch(long batchId, String nodeId);

    List<OutgoingBatch> listOutgoingBatches(List<String> nodeIds, List<String> channels, List<Status> statuses, List<Long> loadIds,
            long startAtBatchId, Date startAtUpdateTime, int rowsExpected, boolean ascending);

    List<OutgoingBatch> listOutgoingBatchesWithLimit(int offset, int limit, List<FilterCriterion> filter, String orderColumn,
            String orderDirection);

    int countOutgoingBatchesWithLimit(List<FilterCriterion> filter);

    OutgoingBatches getOutgoingBatchRange(long startBatchId, long endBatchId);

    OutgoingBatches getOutgoingBatchByLoad(long loadId);

    OutgoingBatches getOutgoingBatchByLoadRangeAndTable(long loadId, long startBatchId, long endBatchId, String tableName);

    OutgoingBatches getOutgoingBatchErrors(int maxRows);

    List<String> getNodesInError();

    List<OutgoingBatchSummary> findOutgoingBatchSummary(Status... statuses);

    List<OutgoingBatchSummary> findOutgoingBatchSummaryByChannel(Status... statuses);

    List<OutgoingBatchSummary> findOutgoingBatchSummaryByNode(String nodeId, Date sinceCreateTime, Status... statuses);

    int countUnsentRowsByTargetNode(String nodeId);

    int countUnsentBatchesByTargetNode(String nodeId, boolean includeConfigChannel);

    Map<String, Collection<String>> getReadyQueues(boolean refreshCache);

    void insertOutgoingBatch(OutgoingBatch outgoingBatch);

    void updateOutgoingBatch(OutgoingBatch batch);

    void updateOutgoingBatches(List<OutgoingBatch> batches);

    void updateOutgoingError(long batchId, String nodeId);

    Map<NodeBatchId, List<Batch>> reloadBatches(Set<NodeBatchId> batchIds, String createBy);

    void ignoreBatches(Set<NodeBatchId> batchIds, String lastUpdatedBy);

    void ignoreRowInBatch(OutgoingBatch batch, String lastUpdatedBy);
}
