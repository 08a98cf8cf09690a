/*
 * Writes table-compare differences to a staged resource as comma-separated lines. begin writes a
 * header with the node id, the binary encoding, a batch id derived from the compare step, the
 * target catalog, schema and table, and the key and column names. Each differing, missing or extra
 * row then adds an update, insert or delete line, and end appends a commit line before the base
 * class finishes. begin must run first because it allocates the flag arrays that the row methods
 * pass to the platform.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareTableStatus;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.CRC32;

import org.apache.commons.lang3.ArrayUtils;
import org.norsator.db.model.Table;
import org.norsator.db.sql.Row;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvDataWriter extends AbstractTableDataLoader {

    protected final Logger writerLog = LoggerFactory.getLogger(SqlStatementWriter.class);
    
    /**
     * Sized in begin to the table's column count and passed with every full-row CSV conversion; it
     * stays null if begin found no resource.
     */
    protected boolean[] columnFlags;

    /**
     * Like columnFlags, but sized to the primary key column count and used for key-only
     * conversions.
     */
    protected boolean[] keyColumnFlags;

    public CsvDataWriter(ISymmetricEngine engine, CompareTableStatus status, Table table,
            String targetPlatformName, IStagedResource resource) {
        super(engine, status, table, targetPlatformName, resource);
    }

    @Override
    public void begin() throws IOException {
        super.begin();
        // The header and the flag arrays are set up only when there is a resource to write to.
        if (resource != null) {
            columnFlags = new boolean[table.getColumnCount()];            
            keyColumnFlags = new boolean[table.getPrimaryKeyColumnCount()];
            writeCsvLine("nodeid", engine.getNodeId());
            writeCsvLine("binary", BinaryEncoding.HEX.name());        
            CRC32 checksum = new CRC32();
            checksum.update(status.getNodeCompareIdStep().getBytes(Charset.defaultCharset()));
            // CRC32 values lie in 0..4294967295, so the minimum of v and -v is -v: a checksum of
            // 123 gives batch -123 and a checksum of 0 gives 0, so the id is never positive. The
            // step text is encoded with the platform default charset, so a non-ASCII step can
            // yield different ids on different hosts.
            long batchId = Long.min(checksum.getValue(), checksum.getValue() * -1L);
            writeCsvLine("batch", String.valueOf(batchId));
            writeCsvLine("catalog", status.getTargetCatalogName());
            writeCsvLine("schema", status.getTargetSchemaName());
            writeCsvLine("table", status.getTargetTableName());
            writeCsvLine(ArrayUtils.addAll(new String[] { "keys" }, table.getPrimaryKeyColumnNames()));
            writeCsvLine(ArrayUtils.addAll(new String[] { "columns" }, table.getColumnNames()));
        }
    }

    @Override
    protected void processDifferentRow(Row data) throws IOException {
        String csv = platform.getCsvStringValue(BinaryEncoding.HEX, table.getColumns(), data,
                columnFlags);
        String csvPk = platform.getCsvStringValue(BinaryEncoding.HEX, table.getPrimaryKeyColumns(),
                toPrimaryKeyRow(data, table), keyColumnFlags);
        // An update line carries the full row CSV followed by the key CSV, joined by one more
        // comma.
        writeCsvLine("update", csv, csvPk);
    }

    @Override
    protected void processMissingRow(Row data) throws IOException {
        String csv = platform.getCsvStringValue(BinaryEncoding.HEX, table.getColumns(), data,
                columnFlags);
        writeCsvLine("insert", csv);
    }

    @Override
    protected void processExtraRow(Row data) throws IOException {
        String csvPk = platform.getCsvStringValue(BinaryEncoding.HEX, table.getPrimaryKeyColumns(),
                toPrimaryKeyRow(data, table), keyColumnFlags);
        writeCsvLine("delete", csvPk);
    }

    /**
     * Joins values with commas and ends the line. A null becomes an empty field and nothing is
     * quoted, so ("a", null, "b") gives a,,b.
     */
    protected void writeCsvLine(String... values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                writer.write(values[i]);
            }
            if ((i + 1) < values.length) {
                writer.write(',');
            }
        }
        writer.newLine();
    }

    protected Row toPrimaryKeyRow(Row row, Table table) {
        // Builds a row that holds only the key columns, each looked up by name in the full row.
        Row pkRow = new Row(table.getPrimaryKeyColumnCount());
        for (String name : table.getPrimaryKeyColumnNames()) {
            pkRow.put(name, row.get(name));
        }
        return pkRow;
    }

    @Override
    public void end() throws IOException {
        if (writer != null) {
            long ts = System.currentTimeMillis();
            // Commit line with the fixed value -9999, written only when a writer exists; the time
            // it takes is added to processingTime.
            writeCsvLine("commit", String.valueOf(-9999L));
            processingTime += System.currentTimeMillis() - ts;
        }
        super.end();
    }
}
