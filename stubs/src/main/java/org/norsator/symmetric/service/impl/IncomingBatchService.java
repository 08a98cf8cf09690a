/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.IncomingBatchSummary;
import org.norsator.symmetric.model.NodeBatchId;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.IIncomingBatchService;

/**
 * Incoming batches, in the incoming_batch table.
 */
public class IncomingBatchService extends AbstractService implements IIncomingBatchService {

    protected Map<NodeBatchId, IncomingBatch> batches = new ModelTable<>(this, "incoming_batch", IncomingBatch.class, IncomingBatch::new,
            "create_time, batch_id").asMap(batch -> new NodeBatchId(batch.getBatchId(), batch.getNodeId()));

    public IncomingBatchService(ISymmetricEngine engine) {
        super(engine);
    }

    protected synchronized List<IncomingBatch> all() {
        return new ArrayList<>(batches.values());
    }

    @Override
    public synchronized void insertIncomingBatch(IncomingBatch batch) {
        if (batch.getCreateTime() == null) {
            batch.setCreateTime(new Date());
        }
        batch.setLastUpdatedTime(new Date());
        batches.put(new NodeBatchId(batch.getBatchId(), batch.getNodeId()), batch);
    }

    @Override
    public synchronized IncomingBatch findIncomingBatch(long batchId, String nodeId) {
        return batches.get(new NodeBatchId(batchId, nodeId));
    }

    @Override
    public List<IncomingBatch> findIncomingBatchErrors(int maxRows) {
        List<IncomingBatch> list = new ArrayList<>();
        for (IncomingBatch batch : all()) {
            if (batch.isErrorFlag() && (maxRows < 0 || list.size() < maxRows)) {
                list.add(batch);
            }
        }
        return list;
    }

    @Override
    public List<IncomingBatch> listIncomingBatches(List<String> nodeIds, List<String> channels, List<Status> statuses, List<Long> loadIds,
            Date startAtCreateTime, Date startAtUpdateTime, int rowsExpected, boolean ascending) {
        List<IncomingBatch> list = new ArrayList<>();
        for (IncomingBatch batch : all()) {
            if ((nodeIds == null || nodeIds.isEmpty() || nodeIds.contains(batch.getNodeId()))
                    && (channels == null || channels.isEmpty() || channels.contains(batch.getChannelId()))
                    && (statuses == null || statuses.isEmpty() || statuses.contains(batch.getStatus()))
                    && (startAtCreateTime == null || (batch.getCreateTime() != null && !batch.getCreateTime().before(startAtCreateTime)))
                    && (startAtUpdateTime == null || (batch.getLastUpdatedTime() != null && !batch.getLastUpdatedTime().before(startAtUpdateTime)))) {
                list.add(batch);
            }
        }
        list.sort((a, b) -> ascending ? Long.compare(a.getBatchId(), b.getBatchId()) : Long.compare(b.getBatchId(), a.getBatchId()));
        return rowsExpected > 0 && list.size() > rowsExpected ? new ArrayList<>(list.subList(0, rowsExpected)) : list;
    }

    @Override
    public List<IncomingBatch> listIncomingBatchesWithLimit(int offset, int limit, List<FilterCriterion> filter, String orderColumn,
            String orderDirection) {
        return FilterMatcher.page(all(), filter, offset, limit, orderColumn, orderDirection);
    }

    @Override
    public int countIncomingBatchesWithLimit(List<FilterCriterion> filter) {
        return FilterMatcher.filter(all(), filter).size();
    }

    @Override
    public List<String> getNodesInError() {
        Set<String> nodes = new TreeSet<>();
        for (IncomingBatch batch : all()) {
            if (batch.isErrorFlag()) {
                nodes.add(batch.getNodeId());
            }
        }
        return new ArrayList<>(nodes);
    }

    protected List<IncomingBatchSummary> summarize(List<IncomingBatch> list, boolean byNode, boolean byChannel) {
        Map<String, IncomingBatchSummary> summaries = new LinkedHashMap<>();
        for (IncomingBatch batch : list) {
            String key = (byNode ? batch.getNodeId() : "") + "|" + (byChannel ? batch.getChannelId() : "") + "|" + batch.getStatus();
            IncomingBatchSummary summary = summaries.computeIfAbsent(key, k -> {
                IncomingBatchSummary s = new IncomingBatchSummary();
                s.setNodeId(byNode ? batch.getNodeId() : null);
                s.setChannel(byChannel ? batch.getChannelId() : null);
                s.setStatus(batch.getStatus() == null ? null : batch.getStatus().name());
                return s;
            });
            summary.setBatchCount(summary.getBatchCount() + 1);
            summary.setDataCount(summary.getDataCount() + batch.getDataRowCount());
            summary.setInsertCount(summary.getInsertCount() + batch.getLoadInsertRowCount());
            summary.setUpdateCount(summary.getUpdateCount() + batch.getLoadUpdateRowCount());
            summary.setDeleteCount(summary.getDeleteCount() + batch.getLoadDeleteRowCount());
            summary.setTotalBytes(summary.getTotalBytes() + batch.getByteCount());
            summary.setLoadMillis(summary.getLoadMillis() + batch.getLoadMillis());
            summary.setTotalMillis(summary.getTotalMillis() + batch.getLoadMillis() + batch.getNetworkMillis());
            if (batch.getLastUpdatedTime() != null && (summary.getLastBatchUpdateTime() == null
                    || batch.getLastUpdatedTime().after(summary.getLastBatchUpdateTime()))) {
                summary.setLastBatchUpdateTime(batch.getLastUpdatedTime());
            }
        }
        return new ArrayList<>(summaries.values());
    }

    protected List<IncomingBatch> withStatus(Status... statuses) {
        List<IncomingBatch> list = new ArrayList<>();
        List<Status> wanted = Arrays.asList(statuses);
        for (IncomingBatch batch : all()) {
            if (wanted.isEmpty() || wanted.contains(batch.getStatus())) {
                list.add(batch);
            }
        }
        return list;
    }

    @Override
    public List<IncomingBatchSummary> findIncomingBatchSummaryByChannel(Status... statuses) {
        return summarize(withStatus(statuses), false, true);
    }

    @Override
    public List<IncomingBatchSummary> findIncomingBatchSummaryByNode(String nodeId, Date sinceCreateTime, Status... statuses) {
        List<IncomingBatch> list = new ArrayList<>();
        for (IncomingBatch batch : withStatus(statuses)) {
            if ((nodeId == null || nodeId.equals(batch.getNodeId()))
                    && (sinceCreateTime == null || (batch.getCreateTime() != null && !batch.getCreateTime().before(sinceCreateTime)))) {
                list.add(batch);
            }
        }
        return summarize(list, true, true);
    }

    @Override
    public int updateIncomingBatch(IncomingBatch batch) {
        batch.setLastUpdatedTime(new Date());
        synchronized (this) {
            batches.put(new NodeBatchId(batch.getBatchId(), batch.getNodeId()), batch);
        }
        return 1;
    }

    @Override
    public int updateIncomingBatchStatus(IncomingBatch batch, Status status, int maxRows) {
        batch.setStatus(status);
        batch.setErrorFlag(status == Status.ER);
        return updateIncomingBatch(batch);
    }

    @Override
    public synchronized int deleteIncomingBatch(IncomingBatch batch) {
        return batches.remove(new NodeBatchId(batch.getBatchId(), batch.getNodeId())) == null ? 0 : 1;
    }
}
