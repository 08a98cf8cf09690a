/*
 * Writes the rows found by a table comparison into a staged resource and leaves the output format
 * to subclasses. The constructor resolves the target platform and builds a primary-key select, and
 * begin opens a writer on the resource. Each different or missing key is then looked up on the
 * target and its row is handed to a subclass hook, while each extra key becomes a key-only row.
 * end closes the writer and the resource. With a null resource nothing is set up, and every call
 * after the constructor does nothing.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareTableStatus;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.Row;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTableDataLoader implements CompareWriter {
    protected final Logger log = LoggerFactory.getLogger(AbstractTableDataLoader.class);

    protected ISymmetricEngine engine;

    protected IDatabasePlatform platform;

    protected CompareTableStatus status;

    protected IStagedResource resource;

    protected Table table;

    protected Column[] columns;

    protected Column[] primaryKeyColumns;

    protected DmlStatement selectStatement;

    protected DmlStatement updateStatement;

    protected DmlStatement deleteStatement;

    protected DmlStatement insertStatement;

    protected BufferedWriter writer;

    /**
     * Wall-clock milliseconds summed over the constructor, each write call and end; calls skipped
     * because there is no writer add nothing.
     */
    protected long processingTime;

    protected String textColumnExpression;

    /**
     * Set through setInError; when true, end still closes the resource but leaves its state
     * unchanged.
     */
    protected boolean inError;

    public AbstractTableDataLoader(ISymmetricEngine engine, CompareTableStatus status,
            Table table, String targetPlatformName, IStagedResource resource) {
        // Without a resource every field stays null, so begin opens no writer and each later call
        // is a no-op.
        if (resource != null) {
            long ts = System.currentTimeMillis();
            this.engine = engine;
            this.status = status;
            this.resource = resource;
            this.table = table;
            this.platform = engine.getTargetDialect().getTargetPlatform();
            this.textColumnExpression = engine.getParameterService().getString(
                    "dataloader.text.column.expression");
            this.columns = table.getColumns();
            this.primaryKeyColumns = table.getPrimaryKeyColumns();
            // A single select by primary key, built once and reused for every differing and missing key.
            selectStatement = platform.createDmlStatement(DmlStatement.DmlType.SELECT, table.getCatalog(), table.getSchema(), table.getName(),
                    this.primaryKeyColumns, this.columns, null, textColumnExpression);
            processingTime += (System.currentTimeMillis() - ts);
        }
    }

    @Override
    public void begin() throws IOException {
        if (resource != null) {
            // OutputStreamWriter is built without a charset, so text is encoded with the platform
            // default; a non-null writer is what lets the write methods and end do their work.
            this.writer = new BufferedWriter(new OutputStreamWriter(resource.getOutputStream()));
        }
    }

    @Override
    public void writeDifferentRow(String[] keys) throws IOException {
        if (writer != null) {
            long ts = System.currentTimeMillis();
            Object[] keyValues = toKeyValues(keys);
            List<Row> rows = platform.getSqlTemplate().query(selectStatement.getSql(), keyValues,
                    selectStatement.getTypes());
            // Only the first row returned is passed on; a key with no matching row on the target
            // is skipped without calling the hook.
            if (rows.size() > 0) {
                Row row = rows.get(0);
                if (row != null) {
                    processDifferentRow(row);
                }
            }
            processingTime += (System.currentTimeMillis() - ts);
        }
    }

    abstract protected void processDifferentRow(Row row) throws IOException;

    @Override
    public void writeMissingRow(String[] keys) throws IOException {
        if (writer != null) {
            long ts = System.currentTimeMillis();
            Object[] keyValues = toKeyValues(keys);
            List<Row> rows = platform.getSqlTemplate().query(selectStatement.getSql(), keyValues,
                    selectStatement.getTypes());
            // Same lookup as writeDifferentRow, but the row goes to processMissingRow.
            if (rows.size() > 0) {
                Row row = rows.get(0);
                if (row != null) {
                    processMissingRow(row);
                }
            }
            processingTime += (System.currentTimeMillis() - ts);
        }
    }

    abstract protected void processMissingRow(Row row) throws IOException;

    @Override
    public void writeExtraRow(String[] keys) throws IOException {
        if (writer != null) {
            long ts = System.currentTimeMillis();
            // Extra-row keys are stored as raw strings under the primary-key column names, with no
            // type conversion; surplus keys are dropped. For example, 3 keys with 2 key columns
            // fill 2 entries.
            Row row = new Row(primaryKeyColumns.length);
            for (int i = 0; i < keys.length && i < primaryKeyColumns.length; i++) {
                row.put(primaryKeyColumns[i].getName(), keys[i]);
            }
            processExtraRow(row);
            processingTime += (System.currentTimeMillis() - ts);
        }
    }

    abstract protected void processExtraRow(Row row) throws IOException;

    protected Object[] toKeyValues(String[] keys) {
        // Keys arrive as strings, one per primary-key column in order; binary values are read as
        // hex, and each string is converted to the type of its column so it binds to the select.
        Object[] keyValues = platform.getObjectValues(BinaryEncoding.HEX, keys, primaryKeyColumns);
        if (log.isDebugEnabled()) {
            log.debug("SQL: {}", selectStatement.getSql());
            log.debug("Args: {}", ArrayUtils.toString(keys));
        }
        return keyValues;
    }

    @Override
    public void setInError(boolean inError) {
        this.inError = inError;
    }

    @Override
    public void end() throws IOException {
        if (writer != null) {
            long ts = System.currentTimeMillis();
            // The writer is closed before the resource so its buffered output is flushed first;
            // the resource is marked DONE only when setInError did not flag an error.
            writer.close();
            resource.close();
            if (!inError) {
                resource.setState(IStagedResource.State.DONE);
            }
            processingTime += (System.currentTimeMillis() - ts);
        }
    }

    @Override
    public long getProcessingTime() {
        return processingTime;
    }
}
