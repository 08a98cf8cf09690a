/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.extract.ExtractDataReaderFactory;
import org.norsator.symmetric.extract.SelectFromSymDataSource;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.reader.ExtractDataReader;
import org.norsator.symmetric.io.stage.StagingFileLock;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IDataExtractorService;

/**
 * Extracts an outgoing batch's rows from the data table and writes them in the engine's protocol.
 */
public class DataExtractorService extends AbstractService implements IDataExtractorService {

    public DataExtractorService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public boolean extractOnlyOutgoingBatch(String nodeId, long batchId, Writer writer) {
        OutgoingBatch outgoingBatch = engine.getOutgoingBatchService().findOutgoingBatch(batchId, nodeId);
        if (outgoingBatch == null) {
            return false;
        }
        Node source = engine.getNodeService().findIdentity();
        Node target = engine.getNodeService().findNode(nodeId);
        SelectFromSymDataSource dataSource = new SelectFromSymDataSource(engine, outgoingBatch, source, target, null, false);
        ExtractDataReaderFactory readerFactory = engine.getExtensionService().getExtensionPoint(ExtractDataReaderFactory.class);
        if (readerFactory == null) {
            readerFactory = new ExtractDataReaderFactory(engine);
        }
        ExtractDataReader reader = readerFactory.getReader(engine.getSymmetricDialect().getPlatform(), dataSource, source, target,
                engine.getTargetDialect().getPlatform());
        reader.open(new DataContext());
        try {
            Batch batch = reader.nextBatch();
            line(writer, "nodeid", batch.getSourceNodeId());
            line(writer, "binary", batch.getBinaryEncoding() == null ? null : batch.getBinaryEncoding().name());
            line(writer, "channel", batch.getChannelId());
            line(writer, "batch", String.valueOf(batch.getBatchId()));
            long rows = 0;
            long bytes = 0;
            Table table = reader.nextTable();
            while (table != null) {
                line(writer, "table", table.getName());
                line(writer, "keys", table.getPrimaryKeyColumnNames());
                line(writer, "columns", table.getColumnNames());
                CsvData data = reader.nextData();
                while (data != null) {
                    String type = data.getDataEventType().name().toLowerCase();
                    if (data.getCsvData(CsvData.OLD_DATA) != null) {
                        writer.write("old," + data.getCsvData(CsvData.OLD_DATA) + "\n");
                    }
                    String values = data.getCsvData("delete".equals(type) && data.getCsvData(CsvData.PK_DATA) != null ? CsvData.PK_DATA
                            : CsvData.ROW_DATA);
                    writer.write(type + "," + (values == null ? "" : values) + "\n");
                    rows++;
                    bytes += values == null ? 0 : values.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
                    data = reader.nextData();
                }
                table = reader.nextTable();
            }
            line(writer, "commit", String.valueOf(batch.getBatchId()));
            writer.flush();
            engine.getStatisticManager().incrementDataExtracted(batch.getChannelId(), rows);
            engine.getStatisticManager().incrementDataBytesExtracted(batch.getChannelId(), bytes);
            engine.getStatisticManager().flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            reader.close();
        }
        return true;
    }

    @Override
    public List<ExtractRequest> getTablesForExtractByLoadId(long loadId) {
        return extractRequests("select * from " + tableName("extract_request") + " where load_id = ? order by request_id", loadId);
    }

    @Override
    public List<ExtractRequest> getTablesForExtractByLoadIdAndNodeId(long loadId, String nodeId) {
        return extractRequests("select * from " + tableName("extract_request") + " where load_id = ? and node_id = ? order by request_id",
                loadId, nodeId);
    }

    /**
     * The Initial Load Extract job: the load batches are extracted as they are sent, so each new
     * extract request from this node is marked extracted, with the rows that its table's reload
     * select counts as its rows and extracted rows, which are added to its load's row count.
     */
    public void extractReloadRequests() {
        Map<Long, TriggerHistory> histories = engine.getTriggerRouterService().getHistoryRecords();
        IDatabasePlatform platform = engine.getSymmetricDialect().getTargetPlatform();
        String quote = platform.getDdlBuilder().isDelimitedIdentifierModeOn() ? platform.getDatabaseInfo().getDelimiterToken() : "";
        for (ExtractRequest request : extractRequests("select * from " + tableName("extract_request") + " where source_node_id = ? "
                + "and status = ?", engine.getNodeId(), ExtractRequest.ExtractStatus.NE.name())) {
            long rows = 0;
            for (Row row : getSqlTemplate().query("select d.row_data, d.trigger_hist_id from " + tableName("data") + " d inner join "
                    + tableName("data_event") + " e on e.data_id = d.data_id where e.batch_id between ? and ? and d.event_type = ? "
                    + "and d.table_name = ?", request.getStartBatchId(), request.getEndBatchId(), DataEventType.RELOAD.getCode(),
                    request.getTableName())) {
                TriggerHistory history = histories.get(row.getLong("trigger_hist_id"));
                String where = row.getString("row_data");
                rows += platform.getSqlTemplate().queryForLong("select count(*) from " + Table.getFullyQualifiedTableName(
                        history.getSourceCatalogName(), history.getSourceSchemaName(), history.getSourceTableName(), quote,
                        platform.getDatabaseInfo().getCatalogSeparator(), platform.getDatabaseInfo().getSchemaSeparator())
                        + (StringUtils.isBlank(where) ? "" : " where " + where));
            }
            getSqlTemplate().update("update " + tableName("extract_request") + " set status = ?, total_rows = ?, extracted_rows = ?, "
                    + "last_update_time = ? where request_id = ? and source_node_id = ?", ExtractRequest.ExtractStatus.OK.name(), rows,
                    rows, timestamp(new java.util.Date()), request.getRequestId(), engine.getNodeId());
            // under the lock that the queue job holds while it writes the whole status
            synchronized (engine.getDataService()) {
                getSqlTemplate().update("update " + tableName("table_reload_status") + " set rows_count = rows_count + ?, "
                        + "last_update_time = ? where load_id = ? and source_node_id = ?", rows, timestamp(new java.util.Date()),
                        request.getLoadId(), engine.getNodeId());
            }
        }
    }

    protected List<ExtractRequest> extractRequests(String sql, Object... args) {
        List<ExtractRequest> list = new ArrayList<>();
        for (Row row : getSqlTemplate().query(sql, args)) {
            ExtractRequest request = new ExtractRequest();
            request.setRequestId(row.getLong("request_id"));
            request.setNodeId(row.getString("node_id"));
            request.setQueue(row.getString("queue"));
            String status = row.getString("status");
            request.setStatus(status == null ? ExtractRequest.ExtractStatus.NE : ExtractRequest.ExtractStatus.valueOf(status.trim()));
            request.setStartBatchId(row.getLong("start_batch_id"));
            request.setEndBatchId(row.getLong("end_batch_id"));
            request.setTriggerId(row.getString("trigger_id"));
            request.setRouterId(row.getString("router_id"));
            request.setLoadId(row.getLong("load_id"));
            request.setTableName(row.getString("table_name"));
            request.setRows(row.getLong("total_rows"));
            request.setExtractedRows(row.getLong("extracted_rows"));
            request.setCreateTime(row.getDateTime("create_time"));
            request.setLastUpdateTime(row.getDateTime("last_update_time"));
            list.add(request);
        }
        return list;
    }

    protected void line(Writer writer, String token, String... values) throws IOException {
        writer.write(token + "," + CsvUtils.escapeCsvData(values) + "\n");
    }

    /**
     * A lock beside the batch's staged file, held while it is read.
     */
    @Override
    public StagingFileLock acquireStagingFileLock(OutgoingBatch batch) {
        File directory = new File(engine.getStagingManager().getStagingDirectory(), "outgoing/" + batch.getStagedLocation());
        return new StagingFileLock(new File(directory, StringUtils.leftPad(String.valueOf(batch.getBatchId()), 10, "0") + ".lock"));
    }
}
