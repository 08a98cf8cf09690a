/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.Constants;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.AbstractBatch.Status;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IExtensionService;
import org.norsator.symmetric.service.ITriggerRouterService;

/**
 * Captured rows go to the data table; rows queued for a node also get a data_event row and an
 * outgoing batch. Reload requests and their status are kept in their tables.
 */
public class DataService extends AbstractService implements IDataService {

    protected IExtensionService extensionService;

    protected List<TableReloadRequest> reloadRequests = new ModelTable<>(this, "table_reload_request", TableReloadRequest.class,
            TableReloadRequest::new, "create_time, load_id").asList();

    protected Map<Long, TableReloadStatus> reloadStatuses = new ModelTable<>(this, "table_reload_status", TableReloadStatus.class,
            TableReloadStatus::new, "load_id").asMap(status -> (long) status.getLoadId());

    public DataService(ISymmetricEngine engine, IExtensionService extensionService) {
        super(engine);
        this.extensionService = extensionService;
    }

    @Override
    public long insertData(ISqlTransaction transaction, Data data) {
        if (data.getCreateTime() == null) {
            data.setCreateTime(new Date());
        }
        TriggerHistory history = data.getTriggerHistory();
        long dataId = transaction.insertWithGeneratedKey("insert into " + tableName("data") + " (table_name, event_type, row_data, pk_data, "
                + "old_data, trigger_hist_id, channel_id, transaction_id, source_node_id, external_data, node_list, is_prerouted, create_time) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", data.getTableName(), data.getDataEventType().getCode(),
                data.getRowData(), data.getPkData(), data.getOldData(), history == null ? -1 : history.getTriggerHistoryId(),
                data.getChannelId(), data.getTransactionId(), data.getSourceNodeId(), data.getExternalData(), data.getNodeList(),
                data.isPreRouted() ? 1 : 0, timestamp(data.getCreateTime()));
        data.setDataId(dataId);
        return dataId;
    }

    @Override
    public void insertData(ISqlTransaction transaction, List<Data> data) {
        for (Data row : data) {
            insertData(transaction, row);
        }
    }

    @Override
    public long insertDataAndDataEventAndOutgoingBatch(ISqlTransaction transaction, Data data, String nodeId, boolean isLoad, long loadId,
            String createBy, Status outgoingBatchStatus, String overrideChannelId, long estimatedBatchRowCount) {
        long dataId = insertData(transaction, data);
        OutgoingBatch batch = new OutgoingBatch(nodeId, overrideChannelId != null ? overrideChannelId : data.getChannelId(),
                outgoingBatchStatus == null ? Status.NE : outgoingBatchStatus);
        batch.setLoadFlag(isLoad);
        batch.setLoadId(loadId);
        batch.setCreateBy(createBy);
        batch.setDataRowCount(1);
        if (data.getDataEventType() == DataEventType.RELOAD) {
            batch.setReloadRowCount(1);
        } else if (data.getDataEventType() == DataEventType.INSERT) {
            batch.setDataInsertRowCount(1);
        } else if (data.getDataEventType() == DataEventType.UPDATE) {
            batch.setDataUpdateRowCount(1);
        } else if (data.getDataEventType() == DataEventType.DELETE) {
            batch.setDataDeleteRowCount(1);
        } else {
            batch.setOtherRowCount(1);
        }
        batch.incrementTableCount(data.getTableName());
        batch.setSummary(data.getTableName() == null ? "" : data.getTableName());
        engine.getOutgoingBatchService().insertOutgoingBatch(batch);
        transaction.prepareAndExecute("insert into " + tableName("data_event") + " (data_id, batch_id, create_time) values (?, ?, ?)",
                dataId, batch.getBatchId(), timestamp(new Date()));
        return dataId;
    }

    @Override
    public void insertScriptEvent(ISqlTransaction transaction, String channelId, Node targetNode, String script, boolean isLoad,
            long loadId, String createBy) {
        TriggerHistory history = engine.getTriggerRouterService().findTriggerHistoryForGenericSync();
        Data data = new Data(history.getSourceTableName(), DataEventType.BSH, CsvUtils.escapeCsvData(script), null, history, channelId, null,
                null);
        data.setNodeList(targetNode.getNodeId());
        insertDataAndDataEventAndOutgoingBatch(transaction, data, targetNode.getNodeId(), isLoad, loadId, createBy, Status.NE, null, -1);
    }

    @Override
    public void insertSqlEvent(ISqlTransaction transaction, Node targetNode, String sql, boolean isLoad, long loadId, String createBy) {
        TriggerHistory history = engine.getTriggerRouterService().findTriggerHistoryForGenericSync();
        insertSqlEvent(transaction, history, Constants.CHANNEL_CONFIG, targetNode, sql, isLoad, loadId, createBy);
    }

    @Override
    public void insertSqlEvent(ISqlTransaction transaction, TriggerHistory history, String channelId, Node targetNode, String sql,
            boolean isLoad, long loadId, String createBy) {
        insertSqlEvent(transaction, history, channelId, targetNode, sql, isLoad, loadId, createBy, null);
    }

    @Override
    public void insertSqlEvent(ISqlTransaction transaction, TriggerHistory history, String channelId, Node targetNode, String sql,
            boolean isLoad, long loadId, String createBy, Status outgoingBatchStatus) {
        Data data = new Data(history.getSourceTableName(), DataEventType.SQL, CsvUtils.escapeCsvData(sql), null, history, channelId, null,
                null);
        data.setNodeList(targetNode.getNodeId());
        insertDataAndDataEventAndOutgoingBatch(transaction, data, targetNode.getNodeId(), isLoad, loadId, createBy, outgoingBatchStatus,
                null, -1);
    }

    @Override
    public void insertCreateEvent(Node targetNode, TriggerHistory triggerHistory, boolean isLoad, long loadId, String createBy,
            boolean excludeIndices, boolean excludeForeignKeys, boolean excludeDefaults) {
        ISqlTransaction transaction = getSqlTemplate().startSqlTransaction();
        try {
            insertCreateEvent(transaction, targetNode, triggerHistory, Constants.CHANNEL_CONFIG, isLoad, loadId, createBy, excludeIndices,
                    excludeForeignKeys, excludeDefaults);
            transaction.commit();
        } catch (RuntimeException e) {
            transaction.rollback();
            throw e;
        } finally {
            transaction.close();
        }
    }

    /**
     * Queues the table's definition, as schema XML, for the node to create.
     */
    @Override
    public void insertCreateEvent(ISqlTransaction transaction, Node targetNode, TriggerHistory triggerHistory, String channelId,
            boolean isLoad, long loadId, String createBy, boolean excludeIndices, boolean excludeForeignKeys, boolean excludeDefaults) {
        org.norsator.db.model.Table table = engine.getSymmetricDialect().getTargetPlatform().getTableFromCache(
                triggerHistory.getSourceCatalogName(), triggerHistory.getSourceSchemaName(), triggerHistory.getSourceTableName(), false);
        if (table == null) {
            throw new IllegalStateException("Could not find the table " + triggerHistory.getFullyQualifiedSourceTableName());
        }
        org.norsator.db.model.Database database = new org.norsator.db.model.Database();
        database.addTable(table.copy());
        Data data = new Data(triggerHistory.getSourceTableName(), DataEventType.CREATE,
                CsvUtils.escapeCsvData(org.norsator.db.io.DatabaseXmlUtil.toXml(database)), null, triggerHistory, channelId, null, null);
        data.setNodeList(targetNode.getNodeId());
        insertDataAndDataEventAndOutgoingBatch(transaction, data, targetNode.getNodeId(), isLoad, loadId, createBy, Status.NE, null, -1);
    }

    @Override
    public void insertReloadEvent(ISqlTransaction transaction, Node targetNode, TriggerRouter triggerRouter, TriggerHistory triggerHistory,
            String overrideInitialLoadSelect, boolean isLoad, long loadId, String createBy, Status outgoingBatchStatus,
            long estimatedBatchRowCount) {
        String channelId = getReloadChannelIdForTrigger(triggerRouter.getTrigger(), engine.getConfigurationService().getChannels(false));
        Data data = new Data(triggerHistory.getSourceTableName(), DataEventType.RELOAD,
                overrideInitialLoadSelect == null ? triggerRouter.getInitialLoadSelect() : overrideInitialLoadSelect, null, triggerHistory,
                channelId, null, null);
        data.setNodeList(targetNode.getNodeId());
        insertDataAndDataEventAndOutgoingBatch(transaction, data, targetNode.getNodeId(), isLoad, loadId, createBy, outgoingBatchStatus,
                channelId, estimatedBatchRowCount);
    }

    @Override
    public Set<TriggerHistory> insertCreateEventsForOutgoingBatchInError(OutgoingBatch batch, String createBy) {
        Set<TriggerHistory> histories = new HashSet<>();
        Node node = engine.getNodeService().findNode(batch.getNodeId());
        if (node == null) {
            return histories;
        }
        Map<Long, TriggerHistory> all = engine.getTriggerRouterService().getHistoryRecords();
        for (Row row : getSqlTemplate().query("select distinct d.trigger_hist_id from " + tableName("data") + " d inner join "
                + tableName("data_event") + " e on e.data_id = d.data_id where e.batch_id = ?", batch.getBatchId())) {
            TriggerHistory history = all.get(row.getLong("trigger_hist_id"));
            if (history != null && histories.add(history)) {
                insertCreateEvent(node, history, false, -1, createBy, false, false, false);
            }
        }
        return histories;
    }

    /**
     * Queues a load of every table the node's group is configured to receive.
     */
    @Override
    public String reloadNode(String nodeId, boolean reverseLoad, String createBy) {
        // This stub ignores reverseLoad: it always queues a full load request for the node and
        // returns the success message. The engine's own class instead enables a reverse initial
        // load when reverseLoad is true, a regular initial load otherwise, and reports when the
        // load could not be enabled.
        Node node = engine.getNodeService().findNode(nodeId);
        if (node == null) {
            return "Unknown node " + nodeId;
        }
        long loadId = engine.getSequenceService().nextVal("request");
        TableReloadRequest request = new TableReloadRequest();
        request.setTargetNodeId(nodeId);
        request.setSourceNodeId(engine.getNodeId());
        request.setTriggerId("ALL");
        request.setRouterId("ALL");
        request.setFullLoadRequest(true);
        request.setLoadId(loadId);
        request.setCreateTime(new Date());
        request.setLastUpdateBy(createBy);
        insertTableReloadRequest(null, request);
        return "Successfully enabled initial load for node " + nodeId;
    }

    @Override
    public void resendBatchAsReload(long batchId, String nodeId) {
        Set<org.norsator.symmetric.model.NodeBatchId> ids = new HashSet<>();
        ids.add(new org.norsator.symmetric.model.NodeBatchId(batchId, nodeId));
        engine.getOutgoingBatchService().reloadBatches(ids, "console");
    }

    @Override
    public String getReloadChannelIdForTrigger(Trigger trigger, Map<String, Channel> channels) {
        String channelId = trigger == null ? null : trigger.getReloadChannelId();
        if (channelId == null || !channels.containsKey(channelId)) {
            channelId = Constants.CHANNEL_RELOAD;
        }
        return channelId;
    }

    @Override
    public List<Data> listData(long batchId, String nodeId, long startDataId, String channelId, int maxRowsToRetrieve) {
        Map<Long, TriggerHistory> histories = engine.getTriggerRouterService().getHistoryRecords();
        List<Data> list = new ArrayList<>();
        for (Row row : getSqlTemplate().query("select d.* from " + tableName("data") + " d inner join " + tableName("data_event")
                + " e on e.data_id = d.data_id where e.batch_id = ? and d.data_id >= ? order by d.data_id", batchId, startDataId)) {
            if (list.size() >= maxRowsToRetrieve) {
                break;
            }
            list.add(toData(row, histories));
        }
        return list;
    }

    @Override
    public Data findData(long dataId) {
        for (Row row : getSqlTemplate().query("select * from " + tableName("data") + " where data_id = ?", dataId)) {
            return toData(row, engine.getTriggerRouterService().getHistoryRecords());
        }
        return null;
    }

    protected Data toData(Row row, Map<Long, TriggerHistory> histories) {
        Data data = new Data(row.getLong("data_id"), row.getString("pk_data"), row.getString("row_data"),
                DataEventType.getEventType(row.getString("event_type")), row.getString("table_name"), row.getDateTime("create_time"),
                histories.get(row.getLong("trigger_hist_id")), row.getString("channel_id"), row.getString("transaction_id"),
                row.getString("source_node_id"));
        data.setOldData(row.getString("old_data"));
        data.setExternalData(row.getString("external_data"));
        data.setNodeList(row.getString("node_list"));
        data.setPreRouted(row.getInt("is_prerouted") == 1);
        return data;
    }

    @Override
    public synchronized void insertTableReloadRequest(ISqlTransaction transaction, TableReloadRequest request) {
        if (request.getCreateTime() == null) {
            request.setCreateTime(new Date());
        }
        if ("ALL".equals(request.getTriggerId()) && "ALL".equals(request.getRouterId())) {
            request.setFullLoadRequest(request.getChannelId() == null);
        }
        reloadRequests.add(request);
        if (request.getLoadId() > 0) {
            countInReloadStatus(request);
        }
    }

    /**
     * Keeps the request's load in its status, which the first request of the load creates; the
     * Initial Load Queue job counts the tables that the load extracts.
     */
    protected void countInReloadStatus(TableReloadRequest request) {
        TableReloadStatus status = reloadStatuses.get(request.getLoadId());
        if (status == null) {
            status = new TableReloadStatus();
            status.setLoadId((int) request.getLoadId());
            status.setSourceNodeId(request.getSourceNodeId());
            status.setTargetNodeId(request.getTargetNodeId());
            status.setStartTime(request.getCreateTime());
            status.setFullLoad(request.isFullLoadRequest());
        }
        status.setLastUpdateTime(new Date());
        status.setLastUpdatedBy(request.getLastUpdateBy());
        reloadStatuses.put(request.getLoadId(), status);
    }

    @Override
    public synchronized TableReloadRequest getTableReloadRequest(long loadId) {
        for (TableReloadRequest request : reloadRequests) {
            if (request.getLoadId() == loadId) {
                return request;
            }
        }
        return null;
    }

    @Override
    public void insertTableReloadRequest(TableReloadRequest request) {
        insertTableReloadRequest(null, request);
    }

    @Override
    public synchronized Map<Long, List<TableReloadRequest>> getTableReloadRequestByLoadIdMap() {
        Map<Long, List<TableReloadRequest>> map = new LinkedHashMap<>();
        for (TableReloadRequest request : reloadRequests) {
            map.computeIfAbsent(request.getLoadId(), k -> new ArrayList<>()).add(request);
        }
        return map;
    }

    /**
     * Drops the pending requests that match the given one by source, target, trigger, router and
     * create time.
     */
    @Override
    public synchronized void cancelTableReloadRequest(TableReloadRequest request) {
        reloadRequests.removeIf(r -> java.util.Objects.equals(r.getSourceNodeId(), request.getSourceNodeId())
                && java.util.Objects.equals(r.getTargetNodeId(), request.getTargetNodeId())
                && java.util.Objects.equals(r.getTriggerId(), request.getTriggerId())
                && java.util.Objects.equals(r.getRouterId(), request.getRouterId())
                && java.util.Objects.equals(r.getCreateTime(), request.getCreateTime()));
    }

    @Override
    public synchronized List<TableReloadRequest> getTableReloadRequestToProcess(String sourceNodeId) {
        List<TableReloadRequest> list = new ArrayList<>();
        for (TableReloadRequest request : reloadRequests) {
            if (!request.isProcessed() && sourceNodeId.equals(request.getSourceNodeId())) {
                list.add(request);
            }
        }
        return list;
    }

    @Override
    public synchronized List<TableReloadRequest> getTableReloadRequestToProcessByTarget(String targetNodeId) {
        List<TableReloadRequest> list = new ArrayList<>();
        for (TableReloadRequest request : reloadRequests) {
            if (!request.isProcessed() && targetNodeId.equals(request.getTargetNodeId())) {
                list.add(request);
            }
        }
        return list;
    }

    @Override
    public synchronized List<TableReloadStatus> getTableReloadStatus() {
        List<TableReloadStatus> list = new ArrayList<>(reloadStatuses.values());
        // A load from this node is in error while one of its batches is.
        for (TableReloadStatus status : list) {
            if (status.getSourceNodeId() != null && status.getSourceNodeId().equals(engine.getNodeId())) {
                status.setErrorFlag(engine.getOutgoingBatchService().getOutgoingBatchByLoad(status.getLoadId()).getBatches().stream()
                        .anyMatch(OutgoingBatch::isErrorFlag));
            }
        }
        return list;
    }

    @Override
    public List<TableReloadStatus> getTableReloadStatusByTarget(String targetNodeId) {
        List<TableReloadStatus> list = new ArrayList<>();
        for (TableReloadStatus status : getTableReloadStatus()) {
            if (targetNodeId.equals(status.getTargetNodeId())) {
                list.add(status);
            }
        }
        return list;
    }

    @Override
    public TableReloadStatus getTableReloadStatusByLoadIdAndSourceNodeId(long loadId, String sourceNodeId) {
        for (TableReloadStatus status : getTableReloadStatus()) {
            if (status.getLoadId() == loadId && sourceNodeId.equals(status.getSourceNodeId())) {
                return status;
            }
        }
        return null;
    }

    protected List<TableReloadStatus> statuses(boolean outgoing, boolean activeOnly) {
        List<TableReloadStatus> list = new ArrayList<>();
        String nodeId = engine.getNodeId();
        for (TableReloadStatus status : getTableReloadStatus()) {
            boolean mine = nodeId != null && nodeId.equals(outgoing ? status.getSourceNodeId() : status.getTargetNodeId());
            if (mine && (!activeOnly || (!status.isCompleted() && !status.isCancelled()))) {
                list.add(status);
            }
        }
        return list;
    }

    @Override
    public List<TableReloadStatus> getOutgoingTableReloadStatus() {
        return statuses(true, false);
    }

    @Override
    public List<TableReloadStatus> getIncomingTableReloadStatus() {
        return statuses(false, false);
    }

    @Override
    public List<TableReloadStatus> getActiveOutgoingTableReloadStatus() {
        return statuses(true, true);
    }

    @Override
    public List<TableReloadStatus> getActiveIncomingTableReloadStatus() {
        return statuses(false, true);
    }

    /**
     * The Initial Load Queue job: the unprocessed reload requests from this node without a load id
     * get one, the same for those of one source, target and create time; each request becomes, per
     * table that the target's group is routed (of the request's trigger and router, or for ALL of its
     * channel when it names one), its create and before-SQL events and a load batch of
     * the table's reload event, recorded as an extract request; the load's status counts the tables and
     * the batches.
     */
    public synchronized void queueTableReloadRequests() {
        ITriggerRouterService triggerRouterService = engine.getTriggerRouterService();
        Map<String, Long> loadIds = new HashMap<>();
        for (TableReloadRequest request : getTableReloadRequestToProcess(engine.getNodeId())) {
            Node target = engine.getNodeService().findNode(request.getTargetNodeId());
            if (target == null) {
                continue;
            }
            if (request.getLoadId() <= 0) {
                request.setLoadId(loadIds.computeIfAbsent(request.getSourceNodeId() + " " + request.getTargetNodeId() + " "
                        + request.getCreateTime().getTime(), k -> engine.getSequenceService().nextVal("request")));
                countInReloadStatus(request);
            }
            List<TriggerHistory> histories = triggerRouterService.getActiveTriggerHistories();
            Map<Integer, List<TriggerRouter>> routersByHistory = triggerRouterService.fillTriggerRoutersByHistIdAndSortHist(
                    engine.getParameterService().getNodeGroupId(), target.getNodeGroupId(), target.getExternalId(), histories, true);
            long loadId = request.getLoadId();
            Map<String, Channel> channels = engine.getConfigurationService().getChannels(false);
            int tables = 0;
            ISqlTransaction transaction = getSqlTemplate().startSqlTransaction();
            try {
                for (TriggerHistory history : histories) {
                    for (TriggerRouter triggerRouter : routersByHistory.get(history.getTriggerHistoryId())) {
                        Trigger trigger = triggerRouter.getTrigger();
                        String channelId = getReloadChannelIdForTrigger(trigger, channels);
                        // the tables whose trigger's channel or reload channel it is
                        boolean ofChannel = request.getChannelId() == null || request.getChannelId().equals(channelId)
                                || (trigger != null && request.getChannelId().equals(trigger.getChannelId()));
                        if ("ALL".equals(request.getTriggerId()) ? !ofChannel
                                : !(request.getTriggerId().equals(triggerRouter.getTriggerId())
                                        && request.getRouterId().equals(triggerRouter.getRouterId()))) {
                            continue;
                        }
                        long previousBatchId = lastBatchId(loadId);
                        if (request.isCreateTable()) {
                            insertCreateEvent(transaction, target, history, channelId, true, loadId, request.getLastUpdateBy(), false,
                                    false, false);
                        }
                        String sql = request.getBeforeCustomSql();
                        if (sql == null && request.isDeleteFirst()) {
                            sql = engine.getParameterService().getString("initial.load.delete.first.sql");
                        }
                        if (sql != null) {
                            insertSqlEvent(transaction, history, channelId, target, String.format(sql, history.getSourceTableName()), true,
                                    loadId, request.getLastUpdateBy());
                        }
                        insertReloadEvent(transaction, target, triggerRouter, history, request.getReloadSelect(), true, loadId,
                                request.getLastUpdateBy(), Status.NE, -1);
                        transaction.prepareAndExecute("insert into " + tableName("extract_request") + " (request_id, source_node_id, "
                                + "node_id, status, start_batch_id, end_batch_id, trigger_id, router_id, load_id, table_name, create_time, "
                                + "last_update_time) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                engine.getSequenceService().nextVal("extract_request"), engine.getNodeId(), target.getNodeId(), "NE",
                                engine.getOutgoingBatchService().getOutgoingBatchByLoad(loadId).getBatches().stream()
                                        .mapToLong(OutgoingBatch::getBatchId).filter(id -> id > previousBatchId).min().getAsLong(),
                                lastBatchId(loadId), triggerRouter.getTriggerId(), triggerRouter.getRouterId(), loadId,
                                history.getSourceTableName(), timestamp(new Date()), timestamp(new Date()));
                        tables++;
                    }
                }
                transaction.commit();
            } catch (RuntimeException e) {
                transaction.rollback();
                throw e;
            } finally {
                transaction.close();
            }
            reloadRequests.remove(request);
            request.setProcessed(true);
            reloadRequests.add(request);
            TableReloadStatus status = reloadStatuses.get(loadId);
            List<OutgoingBatch> batches = engine.getOutgoingBatchService().getOutgoingBatchByLoad(loadId).getBatches();
            if (status != null && !batches.isEmpty()) {
                status.setStartDataBatchId(batches.stream().mapToLong(OutgoingBatch::getBatchId).min().getAsLong());
                status.setEndDataBatchId(batches.stream().mapToLong(OutgoingBatch::getBatchId).max().getAsLong());
                status.setDataBatchCount(batches.size());
                status.setTotalBatchCount(batches.size());
                status.setTableCount(status.getTableCount() + tables);
                status.setLastUpdateTime(new Date());
                reloadStatuses.put(loadId, status);
            }
        }
    }

    protected long lastBatchId(long loadId) {
        return engine.getOutgoingBatchService().getOutgoingBatchByLoad(loadId).getBatches().stream().mapToLong(OutgoingBatch::getBatchId)
                .max().orElse(0);
    }

    @Override
    public synchronized void updateTableReloadStatusCancelled(long loadId) {
        TableReloadStatus status = reloadStatuses.get(loadId);
        if (status != null) {
            status.setCancelled(true);
            status.setCompleted(true);
            status.setEndTime(new Date());
            status.setLastUpdateTime(new Date());
            reloadStatuses.put(loadId, status);
        }
        for (TableReloadRequest request : reloadRequests) {
            if (request.getLoadId() == loadId) {
                reloadRequests.remove(request);
                request.setProcessed(true);
                reloadRequests.add(request);
            }
        }
    }
}
