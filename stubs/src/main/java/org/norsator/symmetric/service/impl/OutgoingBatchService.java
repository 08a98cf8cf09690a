/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Batch;
import org.norsator.symmetric.model.NodeBatchId;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.OutgoingBatchSummary;
import org.norsator.symmetric.model.OutgoingBatches;
import org.norsator.symmetric.service.FilterCriterion;
import org.norsator.symmetric.service.IOutgoingBatchService;

/**
 * Outgoing batches, in the outgoing_batch table, in the order they were created.
 */
public class OutgoingBatchService extends AbstractService implements IOutgoingBatchService {

    protected Map<NodeBatchId, OutgoingBatch> batches = new ModelTable<>(this, "outgoing_batch", OutgoingBatch.class, OutgoingBatch::new,
            "create_time, batch_id").asMap(batch -> new NodeBatchId(batch.getBatchId(), batch.getNodeId()));

    public OutgoingBatchService(ISymmetricEngine engine) {
        super(engine);
    }

    protected synchronized List<OutgoingBatch> all() {
        return new ArrayList<>(batches.values());
    }

    @Override
    public synchronized void insertOutgoingBatch(OutgoingBatch batch) {
        if (batch.getBatchId() <= 0) {
            batch.setBatchId(engine.getSequenceService().nextVal("outgoing_batch"));
        }
        if (batch.getCreateTime() == null) {
            batch.setCreateTime(new Date());
        }
        batch.setLastUpdatedTime(new Date());
        batches.put(new NodeBatchId(batch.getBatchId(), batch.getNodeId()), batch);
    }

    @Override
    public synchronized OutgoingBatch findOutgoingBatch(long batchId, String nodeId) {
        return batches.get(new NodeBatchId(batchId, nodeId));
    }

    @Override
    public List<OutgoingBatch> listOutgoingBatches(List<String> nodeIds, List<String> channels, List<Status> statuses, List<Long> loadIds,
            long startAtBatchId, Date startAtUpdateTime, int rowsExpected, boolean ascending) {
        List<OutgoingBatch> list = new ArrayList<>();
        for (OutgoingBatch batch : all()) {
            if ((nodeIds == null || nodeIds.isEmpty() || nodeIds.contains(batch.getNodeId()))
                    && (channels == null || channels.isEmpty() || channels.contains(batch.getChannelId()))
                    && (statuses == null || statuses.isEmpty() || statuses.contains(batch.getStatus()))
                    && (startAtBatchId <= 0 || batch.getBatchId() >= startAtBatchId)
                    && (startAtUpdateTime == null || (batch.getLastUpdatedTime() != null && !batch.getLastUpdatedTime().before(startAtUpdateTime)))) {
                list.add(batch);
            }
        }
        list.sort((a, b) -> ascending ? Long.compare(a.getBatchId(), b.getBatchId()) : Long.compare(b.getBatchId(), a.getBatchId()));
        return rowsExpected > 0 && list.size() > rowsExpected ? new ArrayList<>(list.subList(0, rowsExpected)) : list;
    }

    @Override
    public List<OutgoingBatch> listOutgoingBatchesWithLimit(int offset, int limit, List<FilterCriterion> filter, String orderColumn,
            String orderDirection) {
        return FilterMatcher.page(all(), filter, offset, limit, orderColumn, orderDirection);
    }

    @Override
    public int countOutgoingBatchesWithLimit(List<FilterCriterion> filter) {
        return FilterMatcher.filter(all(), filter).size();
    }

    @Override
    public OutgoingBatches getOutgoingBatchRange(long startBatchId, long endBatchId) {
        List<OutgoingBatch> list = new ArrayList<>();
        for (OutgoingBatch batch : all()) {
            if (batch.getBatchId() >= startBatchId && batch.getBatchId() <= endBatchId) {
                list.add(batch);
            }
        }
        return new OutgoingBatches(list);
    }

    @Override
    public OutgoingBatches getOutgoingBatchByLoad(long loadId) {
        List<OutgoingBatch> list = new ArrayList<>();
        for (OutgoingBatch batch : all()) {
            if (batch.getLoadId() == loadId) {
                list.add(batch);
            }
        }
        return new OutgoingBatches(list);
    }

    /**
     * The batches of the load in the range; a batch whose table counts are known must count the
     * table.
     */
    @Override
    public OutgoingBatches getOutgoingBatchByLoadRangeAndTable(long loadId, long startBatchId, long endBatchId, String tableName) {
        List<OutgoingBatch> list = new ArrayList<>();
        for (OutgoingBatch batch : getOutgoingBatchByLoad(loadId).getBatches()) {
            if (batch.getBatchId() >= startBatchId && batch.getBatchId() <= endBatchId
                    && (tableName == null || batch.getTableCounts().isEmpty() || batch.getTableCounts().containsKey(tableName))) {
                list.add(batch);
            }
        }
        return new OutgoingBatches(list);
    }

    @Override
    public OutgoingBatches getOutgoingBatchErrors(int maxRows) {
        List<OutgoingBatch> list = new ArrayList<>();
        for (OutgoingBatch batch : all()) {
            if (batch.isErrorFlag() && (maxRows < 0 || list.size() < maxRows)) {
                list.add(batch);
            }
        }
        return new OutgoingBatches(list);
    }

    @Override
    public List<String> getNodesInError() {
        Set<String> nodes = new TreeSet<>();
        for (OutgoingBatch batch : all()) {
            if (batch.isErrorFlag()) {
                nodes.add(batch.getNodeId());
            }
        }
        return new ArrayList<>(nodes);
    }

    protected List<OutgoingBatchSummary> summarize(List<OutgoingBatch> batchList, boolean byNode, boolean byChannel) {
        Map<String, OutgoingBatchSummary> summaries = new LinkedHashMap<>();
        for (OutgoingBatch batch : batchList) {
            String key = (byNode ? batch.getNodeId() : "") + "|" + (byChannel ? batch.getChannelId() : "") + "|" + batch.getStatus();
            OutgoingBatchSummary summary = summaries.get(key);
            if (summary == null) {
                summary = new OutgoingBatchSummary();
                summary.setNodeId(byNode ? batch.getNodeId() : null);
                summary.setExternalId(byNode ? engine.getNodeService().getExternalId(batch.getNodeId()) : null);
                summary.setChannel(byChannel ? batch.getChannelId() : null);
                summary.setStatus(batch.getStatus() == null ? null : batch.getStatus().name());
                summary.setOldestBatchCreateTime(batch.getCreateTime());
                summaries.put(key, summary);
            }
            summary.setBatchCount(summary.getBatchCount() + 1);
            summary.setDataCount(summary.getDataCount() + batch.getDataRowCount());
            summary.setInsertCount(summary.getInsertCount() + batch.getDataInsertRowCount());
            summary.setUpdateCount(summary.getUpdateCount() + batch.getDataUpdateRowCount());
            summary.setDeleteCount(summary.getDeleteCount() + batch.getDataDeleteRowCount());
            summary.setOtherCount(summary.getOtherCount() + batch.getOtherRowCount());
            summary.setReloadCount(summary.getReloadCount() + batch.getReloadRowCount());
            summary.setTotalBytes(summary.getTotalBytes() + batch.getByteCount());
            summary.setRouterMillis(summary.getRouterMillis() + batch.getRouterMillis());
            summary.setExtractMillis(summary.getExtractMillis() + batch.getExtractMillis());
            summary.setTransferMillis(summary.getTransferMillis() + batch.getNetworkMillis());
            summary.setLoadMillis(summary.getLoadMillis() + batch.getLoadMillis());
            summary.setTotalMillis(summary.getRouterMillis() + summary.getExtractMillis() + summary.getTransferMillis() + summary.getLoadMillis());
            if (batch.getCreateTime() != null && (summary.getOldestBatchCreateTime() == null || batch.getCreateTime().before(summary.getOldestBatchCreateTime()))) {
                summary.setOldestBatchCreateTime(batch.getCreateTime());
            }
            if (batch.getLastUpdatedTime() != null && (summary.getLastBatchUpdateTime() == null || batch.getLastUpdatedTime().after(summary.getLastBatchUpdateTime()))) {
                summary.setLastBatchUpdateTime(batch.getLastUpdatedTime());
            }
        }
        return new ArrayList<>(summaries.values());
    }

    protected List<OutgoingBatch> withStatus(Status... statuses) {
        List<OutgoingBatch> list = new ArrayList<>();
        List<Status> wanted = Arrays.asList(statuses);
        for (OutgoingBatch batch : all()) {
            if (wanted.isEmpty() || wanted.contains(batch.getStatus())) {
                list.add(batch);
            }
        }
        return list;
    }

    @Override
    public List<OutgoingBatchSummary> findOutgoingBatchSummary(Status... statuses) {
        return summarize(withStatus(statuses), true, false);
    }

    @Override
    public List<OutgoingBatchSummary> findOutgoingBatchSummaryByChannel(Status... statuses) {
        return summarize(withStatus(statuses), false, true);
    }

    @Override
    public List<OutgoingBatchSummary> findOutgoingBatchSummaryByNode(String nodeId, Date sinceCreateTime, Status... statuses) {
        List<OutgoingBatch> list = new ArrayList<>();
        for (OutgoingBatch batch : withStatus(statuses)) {
            if ((nodeId == null || nodeId.equals(batch.getNodeId()))
                    && (sinceCreateTime == null || (batch.getCreateTime() != null && !batch.getCreateTime().before(sinceCreateTime)))) {
                list.add(batch);
            }
        }
        return summarize(list, true, true);
    }

    @Override
    public int countUnsentRowsByTargetNode(String nodeId) {
        long count = 0;
        for (OutgoingBatch batch : all()) {
            if (nodeId.equals(batch.getNodeId()) && batch.getStatus() != Status.OK && batch.getStatus() != Status.IG) {
                count += batch.getDataRowCount();
            }
        }
        return (int) count;
    }

    @Override
    public int countUnsentBatchesByTargetNode(String nodeId, boolean includeConfigChannel) {
        int count = 0;
        for (OutgoingBatch batch : all()) {
            if (nodeId.equals(batch.getNodeId()) && batch.getStatus() != Status.OK && batch.getStatus() != Status.IG
                    && (includeConfigChannel || !"config".equals(batch.getChannelId()))) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Map<String, Collection<String>> getReadyQueues(boolean refreshCache) {
        Map<String, Collection<String>> queues = new LinkedHashMap<>();
        for (OutgoingBatch batch : all()) {
            if (batch.getStatus() != Status.OK && batch.getStatus() != Status.IG) {
                String queue = engine.getConfigurationService().getChannel(batch.getChannelId()) == null ? "default"
                        : engine.getConfigurationService().getChannel(batch.getChannelId()).getQueue();
                queues.computeIfAbsent(batch.getNodeId(), id -> new HashSet<>()).add(queue);
            }
        }
        return queues;
    }

    @Override
    public void updateOutgoingBatch(OutgoingBatch batch) {
        batch.setLastUpdatedTime(new Date());
        synchronized (this) {
            batches.put(new NodeBatchId(batch.getBatchId(), batch.getNodeId()), batch);
        }
    }

    @Override
    public void updateOutgoingBatches(List<OutgoingBatch> list) {
        for (OutgoingBatch batch : list) {
            updateOutgoingBatch(batch);
        }
    }

    @Override
    public void updateOutgoingError(long batchId, String nodeId) {
        OutgoingBatch batch = findOutgoingBatch(batchId, nodeId);
        if (batch != null) {
            batch.setErrorFlag(false);
            batch.setSqlCode(0);
            batch.setSqlState(null);
            batch.setSqlMessage(null);
            updateOutgoingBatch(batch);
        }
    }

    /**
     * Queues a new batch for each batch, holding the same rows.
     */
    @Override
    public Map<NodeBatchId, List<Batch>> reloadBatches(Set<NodeBatchId> batchIds, String createBy) {
        Map<NodeBatchId, List<Batch>> result = new LinkedHashMap<>();
        for (NodeBatchId id : batchIds) {
            OutgoingBatch original = findOutgoingBatch(id.getBatchId(), id.getNodeId());
            if (original == null) {
                continue;
            }
            OutgoingBatch copy = new OutgoingBatch(original.getNodeId(), original.getChannelId(), Status.NE);
            copy.setLoadFlag(true);
            copy.setCreateBy(createBy);
            copy.setDataRowCount(original.getDataRowCount());
            copy.setSummary(original.getSummary());
            insertOutgoingBatch(copy);
            getSqlTemplate().update("insert into " + tableName("data_event") + " (data_id, batch_id, router_id, create_time) "
                    + "select data_id, ?, router_id, ? from " + tableName("data_event") + " where batch_id = ?", copy.getBatchId(), timestamp(new Date()),
                    original.getBatchId());
            List<Batch> list = new ArrayList<>();
            list.add(new Batch(copy.getBatchId(), copy.getNodeId(), copy.getChannelId()));
            result.put(id, list);
        }
        return result;
    }

    @Override
    public void ignoreBatches(Set<NodeBatchId> batchIds, String lastUpdatedBy) {
        for (NodeBatchId id : batchIds) {
            OutgoingBatch batch = findOutgoingBatch(id.getBatchId(), id.getNodeId());
            if (batch != null && batch.getStatus() != Status.OK) {
                batch.setStatus(Status.IG);
                batch.setErrorFlag(false);
                batch.setIgnoreCount(batch.getIgnoreCount() + 1);
                updateOutgoingBatch(batch);
            }
        }
    }

    @Override
    public void ignoreRowInBatch(OutgoingBatch batch, String lastUpdatedBy) {
        batch.setIgnoreRowCount(batch.getIgnoreRowCount() + 1);
        batch.setErrorFlag(false);
        updateOutgoingBatch(batch);
    }
}
