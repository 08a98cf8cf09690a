/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.db.sql.ISqlTransaction;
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

public interface IDataService {

    long insertData(ISqlTransaction transaction, Data data);

    void insertData(ISqlTransaction transaction, List<Data> data);

    long insertDataAndDataEventAndOutgoingBatch(ISqlTransaction transaction, Data data, String nodeId, boolean isLoad, long loadId,
            String createBy, Status outgoingBatchStatus, String overrideChannelId, long estimatedBatchRowCount);

    void insertScriptEvent(ISqlTransaction transaction, String channelId, Node targetNode, String script, boolean isLoad, long loadId,
            String createBy);

    void insertSqlEvent(ISqlTransaction transaction, Node targetNode, String sql, boolean isLoad, long loadId, String createBy);

    void insertSqlEvent(ISqlTransaction transaction, TriggerHistory history, String channelId, Node targetNode, String sql,
            boolean isLoad, long loadId, String createBy);

    void insertSqlEvent(ISqlTransaction transaction, TriggerHistory history, String channelId, Node targetNode, String sql,
            boolean isLoad, long loadId, String createBy, Status outgoingBatchStatus);

    void insertCreateEvent(Node targetNode, TriggerHistory triggerHistory, boolean isLoad, long loadId, String createBy,
            boolean excludeIndices, boolean excludeForeignKeys, boolean excludeDefaults);

    void insertCreateEvent(ISqlTransaction transaction, Node targetNode, TriggerHistory triggerHistory, String channelId,
            boolean isLoad, long loadId, String createBy, boolean excludeIndices, boolean excludeForeignKeys, boolean excludeDefaults);

    void insertReloadEvent(ISqlTransaction transaction, Node targetNode, TriggerRouter triggerRouter, TriggerHistory triggerHistory,
            String overrideInitialLoadSelect, boolean isLoad, long loadId, String createBy, Status outgoingBatchStatus,
            long estimatedBatchRowCount);

    Set<TriggerHistory> insertCreateEventsForOutgoingBatchInError(OutgoingBatch batch, String createBy);

    String reloadNode(String nodeId, boolean reverseLoad, String createBy);

    void resendBatchAsReload(long batchId, String nodeId);

    String getReloadChannelIdForTrigger(Trigger trigger, Map<String, Channel> channels);

    List<Data> listData(long batchId, String nodeId, long startDataId, String channelId, int maxRowsToRetrieve);

    void insertTableReloadRequest(ISqlTransaction transaction, TableReloadRequest request);

    TableReloadRequest getTableReloadRequest(long loadId);

    void insertTableReloadRequest(TableReloadRequest request);

    Map<Long, List<TableReloadRequest>> getTableReloadRequestByLoadIdMap();

    void cancelTableReloadRequest(TableReloadRequest request);

    Data findData(long dataId);

    List<TableReloadRequest> getTableReloadRequestToProcess(String sourceNodeId);

    List<TableReloadRequest> getTableReloadRequestToProcessByTarget(String targetNodeId);

    List<TableReloadStatus> getTableReloadStatus();

    List<TableReloadStatus> getTableReloadStatusByTarget(String targetNodeId);

    TableReloadStatus getTableReloadStatusByLoadIdAndSourceNodeId(long loadId, String sourceNodeId);

    List<TableReloadStatus> getOutgoingTableReloadStatus();

    List<TableReloadStatus> getIncomingTableReloadStatus();

    List<TableReloadStatus> getActiveOutgoingTableReloadStatus();

    List<TableReloadStatus> getActiveIncomingTableReloadStatus();

    void updateTableReloadStatusCancelled(long loadId);
}
