/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.Date;
import java.util.List;

import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.IncomingBatchSummary;

public interface IIncomingBatchService {

    IncomingBatch findIncomingBatch(long batchId, String nodeId);

    List<IncomingBatch> findIncomingBatchErrors(int maxRows);

    List<IncomingBatch> listIncomingBatches(List<String> nodeIds, List<String> channels, List<Status> statuses, List<Long> loadIds,
            Date startAtCreateTime, Date startAtUpdateTime, int rowsExpected, boolean ascending);

    List<IncomingBatch> listIncomingBatchesWithLimit(int offset, int limit, List<FilterCriterion> filter, String orderColumn,
            String orderDirection);

    int countIncomingBatchesWithLimit(List<FilterCriterion> filter);

    List<String> getNodesInError();

    List<IncomingBatchSummary> findIncomingBatchSummaryByChannel(Status... statuses);

    List<IncomingBatchSummary> findIncomingBatchSummaryByNode(String nodeId, Date sinceCreateTime, Status... statuses);

    void insertIncomingBatch(IncomingBatch batch);

    int updateIncomingBatch(IncomingBatch batch);

    int updateIncomingBatchStatus(IncomingBatch batch, Status status, int maxRows);

    int deleteIncomingBatch(IncomingBatch batch);
}
