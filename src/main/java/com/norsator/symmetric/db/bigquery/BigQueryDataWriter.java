/*
 * Routes each row of a user table to BigQuery and each row of the node's own tables to the
 * superclass. Inserts collect in pendingRows and go out in one insertAll request when
 * maxRowsPerRpc rows are waiting, when an update or delete arrives, or when the table ends, so
 * streamed rows always precede later DML. Updates and deletes build a parameterized statement
 * whose WHERE compares each key column, cast to STRING, with the key values. runDml then turns the
 * affected-row count into success or conflict.
 */
package com.norsator.symmetric.db.bigquery;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryError;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.InsertAllRequest;
import com.google.cloud.bigquery.InsertAllResponse;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.JobStatistics;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.QueryParameterValue;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.TableId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver;

/**
 * Writes rows of user tables to BigQuery: inserts are streamed with insertAll in requests of at
 * most maxRowsPerRpc rows, updates and deletes run as DML with the row values as query
 * parameters. The dataset is the table's schema, or its catalog when it has none. The node's own
 * tables are written through the superclass.
 */
public class BigQueryDataWriter extends DynamicDefaultDatabaseWriter {

    /**
     * At least 1, since the constructor turns zero or a negative value into 100.
     */
    protected int maxRowsPerRpc;

    /**
     * Rows accepted by insert but not yet sent; flush empties it, and end calls flush whenever a
     * table ends.
     */
    protected List<InsertAllRequest.RowToInsert> pendingRows = new ArrayList<InsertAllRequest.RowToInsert>();

    /**
     * Overwritten by every insert with the current table's id and used as the destination of the
     * next request.
     */
    protected TableId pendingTableId;

    public BigQueryDataWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix,
            IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings settings, int maxRowsPerRpc) {
        super(symmetricPlatform, targetPlatform, tablePrefix, conflictResolver, settings);
        this.maxRowsPerRpc = maxRowsPerRpc > 0 ? maxRowsPerRpc : 100;
    }

    protected BigQuery getBigQuery() {
        // Throws ClassCastException for any other platform type; the factory accepts only BigQuery
        // platforms.
        return ((BigQueryDatabasePlatform) targetPlatform).getBigQuery();
    }

    @Override
    protected Table lookupTableAtTarget(Table sourceTable) {
        // The node's own tables are looked up at the target; a user table is used exactly as the
        // source describes it.
        if (isSymmetricTable(sourceTable)) {
            return super.lookupTableAtTarget(sourceTable);
        }
        return sourceTable;
    }

    protected TableId getTableId() {
        // Example: schema null and catalog sales gives dataset sales, with the table keeping its
        // own name.
        String dataset = targetTable.getSchema() != null ? targetTable.getSchema() : targetTable.getCatalog();
        return TableId.of(dataset, targetTable.getName());
    }

    @Override
    protected LoadStatus insert(CsvData data) {
        if (isSymmetricTable(targetTable)) {
            return super.insert(data);
        }
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        String[] values = getRowData(data, CsvData.ROW_DATA);
        Column[] columns = targetTable.getColumns();
        // Values pair with columns by position, and the shorter side sets the count, so unmatched
        // values or columns are left out of the row map.
        for (int i = 0; i < columns.length && i < values.length; i++) {
            row.put(columns[i].getName(), values[i]);
        }
        pendingTableId = getTableId();
        pendingRows.add(InsertAllRequest.RowToInsert.of(row));
        // Example: with the default 100, the hundredth buffered row sends one request and the
        // buffer starts empty again.
        if (pendingRows.size() >= maxRowsPerRpc) {
            flush();
        }
        return LoadStatus.SUCCESS;
    }

    @Override
    protected LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection) {
        if (isSymmetricTable(targetTable)) {
            return super.update(data, applyChangesOnly, useConflictDetection);
        }
        // Sends buffered inserts first, so this statement runs after them.
        flush();
        Map<String, QueryParameterValue> query = new LinkedHashMap<String, QueryParameterValue>();
        StringBuilder sql = new StringBuilder("UPDATE `").append(tableName()).append("` SET ");
        String[] values = getRowData(data, CsvData.ROW_DATA);
        Column[] columns = targetTable.getColumns();
        // Reads the live table schema on every update to learn the types the casts below need.
        Schema schema = getBigQuery().getTable(getTableId()).getDefinition().getSchema();
        for (int i = 0; i < columns.length && i < values.length; i++) {
            // Each value travels as a STRING parameter and is cast in SQL; example: column 2 named
            // qty of type INT64 yields `qty` = CAST(@v2 AS INT64).
            sql.append(i > 0 ? ", " : "").append('`').append(columns[i].getName()).append("` = CAST(@v").append(i)
                    .append(" AS ").append(columnType(schema, columns[i].getName())).append(")");
            query.put("v" + i, QueryParameterValue.string(values[i]));
        }
        // Every column given in the row is set, key columns included; the key filter follows the
        // SET list.
        appendKeyWhere(sql, query, data);
        return runDml(sql.toString(), query);
    }

    @Override
    protected LoadStatus delete(CsvData data, boolean useConflictDetection) {
        if (isSymmetricTable(targetTable)) {
            return super.delete(data, useConflictDetection);
        }
        // Sends buffered inserts first, so a row inserted earlier in the batch is deleted after it
        // was written.
        flush();
        Map<String, QueryParameterValue> query = new LinkedHashMap<String, QueryParameterValue>();
        // The backquotes wrap dataset and table together as one path.
        StringBuilder sql = new StringBuilder("DELETE FROM `").append(tableName()).append("`");
        appendKeyWhere(sql, query, data);
        return runDml(sql.toString(), query);
    }

    /**
     * Names match ignoring case; a column missing from the schema, or a null schema, is cast as
     * STRING.
     */
    private String columnType(Schema schema, String name) {
        if (schema != null) {
            for (Field field : schema.getFields()) {
                if (field.getName().equalsIgnoreCase(name)) {
                    return field.getType().getStandardType().name();
                }
            }
        }
        return "STRING";
    }

    protected String tableName() {
        TableId id = getTableId();
        return id.getDataset() + "." + id.getTable();
    }

    protected void appendKeyWhere(StringBuilder sql, Map<String, QueryParameterValue> query, CsvData data) {
        // Key values pair with primary key columns by position, and both sides compare as strings,
        // so a numeric key 7 matches the parameter 7 given as text.
        String[] keys = getRowData(data, CsvData.PK_DATA);
        Column[] keyColumns = targetTable.getPrimaryKeyColumns();
        sql.append(" WHERE ");
        for (int i = 0; i < keyColumns.length && i < keys.length; i++) {
            sql.append(i > 0 ? " AND " : "").append("CAST(`").append(keyColumns[i].getName()).append("` AS STRING) = @k").append(i);
            query.put("k" + i, QueryParameterValue.string(keys[i]));
        }
    }

    /**
     * Runs the statement as a query job; no affected row is reported as a conflict.
     */
    protected LoadStatus runDml(String sql, Map<String, QueryParameterValue> parameters) {
        try {
            // Named @ parameters require standard SQL, hence legacy SQL is switched off.
            QueryJobConfiguration query = QueryJobConfiguration.newBuilder(sql).setNamedParameters(parameters).setUseLegacySql(false).build();
            // waitFor blocks until the job is done and returns null when the job no longer exists.
            Job job = getBigQuery().create(JobInfo.of(query)).waitFor();
            if (job == null) {
                throw new IllegalStateException("The BigQuery job no longer exists");
            }
            if (job.getStatus().getError() != null) {
                throw new IllegalStateException("BigQuery statement failed: " + job.getStatus().getError());
            }
            JobStatistics.QueryStatistics statistics = job.getStatistics();
            Long affected = statistics.getNumDmlAffectedRows();
            // A null count or zero matched rows returns CONFLICT and leaves the decision to the
            // conflict handling.
            return affected != null && affected > 0 ? LoadStatus.SUCCESS : LoadStatus.CONFLICT;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the interruption becomes an unchecked failure.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while running a BigQuery statement", e);
        }
    }

    protected void flush() {
        if (pendingRows.isEmpty()) {
            return;
        }
        // One request carries every buffered row; when called from insert that is exactly
        // maxRowsPerRpc rows.
        InsertAllResponse response = getBigQuery().insertAll(InsertAllRequest.newBuilder(pendingTableId).setRows(pendingRows).build());
        // Emptied before the response is checked, so a later flush never sends rejected rows
        // again.
        pendingRows.clear();
        if (response.hasErrors()) {
            StringBuilder errors = new StringBuilder();
            // Each key is the index of a rejected row within this request.
            for (Map.Entry<Long, List<BigQueryError>> entry : response.getInsertErrors().entrySet()) {
                errors.append("row ").append(entry.getKey()).append(": ").append(entry.getValue()).append("; ");
            }
            throw new IllegalStateException("BigQuery rejected rows of " + pendingTableId + ": " + errors);
        }
    }

    @Override
    public void end(Table table) {
        try {
            // super.end still runs when the last request fails.
            flush();
        } finally {
            super.end(table);
        }
    }

}
