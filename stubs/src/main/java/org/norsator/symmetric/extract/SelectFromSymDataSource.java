/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.extract;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.reader.IExtractDataReaderSource;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IParameterService;

/**
 * Extracts the captured rows of an outgoing batch from the data table; a reload row is extracted
 * as the whole table it names.
 */
public class SelectFromSymDataSource implements IExtractDataReaderSource {

    protected ISymmetricEngine engine;

    protected OutgoingBatch outgoingBatch;

    protected Batch batch;

    protected Node sourceNode;

    protected Node targetNode;

    protected ProcessInfo processInfo;

    protected IParameterService parameterService;

    protected Table sourceTable;

    protected Table targetTable;

    protected Map<Integer, TriggerRouter> triggerRoutersByTriggerHist;

    protected ColumnsAccordingToTriggerHistory columnsAccordingToTriggerHistory;

    protected List<Data> rows;

    protected int index;

    protected SelectFromTableSource reloadSource;

    protected Map<Integer, TriggerHistory> histories = new HashMap<>();

    public SelectFromSymDataSource(ISymmetricEngine engine, OutgoingBatch outgoingBatch, Node sourceNode, Node targetNode,
            ProcessInfo processInfo, boolean containsBigLob) {
        this.engine = engine;
        this.outgoingBatch = outgoingBatch;
        this.sourceNode = sourceNode;
        this.targetNode = targetNode;
        this.processInfo = processInfo;
        this.parameterService = engine.getParameterService();
        this.batch = new Batch(Batch.BatchType.EXTRACT, outgoingBatch.getBatchId(), outgoingBatch.getChannelId(),
                engine.getSymmetricDialect().getBinaryEncoding(), sourceNode == null ? null : sourceNode.getNodeId(),
                outgoingBatch.getNodeId(), outgoingBatch.isCommonFlag());
        this.triggerRoutersByTriggerHist = engine.getTriggerRouterService().getTriggerRoutersByTriggerHist(
                targetNode == null ? null : targetNode.getNodeGroupId(), false);
        this.columnsAccordingToTriggerHistory = new ColumnsAccordingToTriggerHistory(engine, sourceNode, targetNode);
        for (TriggerHistory history : engine.getTriggerRouterService().getActiveTriggerHistories()) {
            histories.put(history.getTriggerHistoryId(), history);
        }
    }

    protected SelectFromTableSource createSelectFromTableSource(SelectFromTableEvent event) {
        return new SelectFromTableSource(engine, outgoingBatch, batch, event);
    }

    @Override
    public Batch getBatch() {
        return batch;
    }

    @Override
    public Table getSourceTable() {
        return reloadSource != null ? reloadSource.getSourceTable() : sourceTable;
    }

    @Override
    public Table getTargetTable() {
        return reloadSource != null ? reloadSource.getTargetTable() : targetTable;
    }

    @Override
    public CsvData next() {
        if (reloadSource != null) {
            CsvData data = reloadSource.next();
            if (data != null) {
                return data;
            }
            reloadSource.close();
            reloadSource = null;
        }
        if (rows == null) {
            String prefix = engine.getTablePrefix();
            rows = engine.getSqlTemplate().query("select d.data_id, d.table_name, d.event_type, d.row_data, d.pk_data, d.old_data, "
                    + "d.trigger_hist_id, d.channel_id, d.transaction_id, d.source_node_id, d.create_time from "
                    + TableConstants.getTableName(prefix, "data") + " d inner join " + TableConstants.getTableName(prefix, "data_event")
                    + " e on e.data_id = d.data_id where e.batch_id = ? order by d.data_id", (Row row) -> {
                        TriggerHistory history = histories.get(row.getInt("trigger_hist_id"));
                        Data data = new Data(row.getLong("data_id"), row.getString("pk_data"), row.getString("row_data"),
                                DataEventType.getEventType(row.getString("event_type")), row.getString("table_name"), row.getDateTime("create_time"),
                                history, row.getString("channel_id"), row.getString("transaction_id"), row.getString("source_node_id"));
                        data.setOldData(row.getString("old_data"));
                        return data;
                    }, outgoingBatch.getBatchId());
            index = 0;
        }
        while (index < rows.size()) {
            Data data = rows.get(index++);
            TriggerHistory history = data.getTriggerHistory();
            if (history == null) {
                continue;
            }
            TriggerRouter triggerRouter = triggerRoutersByTriggerHist.get(history.getTriggerHistoryId());
            String routerId = triggerRouter == null ? null : triggerRouter.getRouterId();
            if (data.getDataEventType() == DataEventType.RELOAD) {
                reloadSource = createSelectFromTableSource(new SelectFromTableEvent(triggerRouter, history, data.getRowData()));
                return next();
            }
            sourceTable = columnsAccordingToTriggerHistory.lookup(routerId, history, false, true, false, false);
            targetTable = columnsAccordingToTriggerHistory.lookup(routerId, history, true, false, false, false);
            return data;
        }
        return null;
    }

    @Override
    public boolean requiresLobsSelectedFromSource(CsvData data) {
        return false;
    }

    @Override
    public void close() {
        if (reloadSource != null) {
            reloadSource.close();
        }
    }
}
