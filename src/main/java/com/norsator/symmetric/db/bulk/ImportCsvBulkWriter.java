/*
 * Stages the inserted rows of a batch as CSV in a staging file and loads them into the target
 * table with an IMPORT INTO ... FROM LOCAL CSV FILE statement. start resolves the target table,
 * checks it for binary columns and creates the staging resource if none exists. bulkWrite appends
 * each insert row to that file; any other event type first loads what is staged and then is
 * written the usual way. A load also runs when a row or byte threshold is reached, and end loads
 * the remainder before closing and deleting the file.
 */
package com.norsator.symmetric.db.bulk;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.csv.CsvWriter;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.util.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportCsvBulkWriter extends AbstractBulkDatabaseWriter {
    private static final Logger logger = LoggerFactory.getLogger(ImportCsvBulkWriter.class);

    /**
     * Load threshold on staged rows; with 1000, the 1000th staged insert triggers a load right
     * after it is written.
     */
    protected int maxRowsBeforeFlush;

    /**
     * Load threshold on staged bytes, compared after each event against the running total in
     * bytesStaged.
     */
    protected long maxBytesBeforeFlush;

    protected boolean writeOpen;

    protected boolean closed;

    protected IStagingManager stagingManager;

    /**
     * Current staging file; loadStagedFile deletes it and creates a replacement after every load
     * attempt.
     */
    protected IStagedResource stagedResource;

    /**
     * Rows and bytes in the current staging file, reset to zero after each load attempt.
     */
    protected int rowsStaged = 0;

    protected long bytesStaged = 0;

    /**
     * True only when the batch encoding is not NONE and the target table has a binary column; this
     * selects the per-column write path.
     */
    protected boolean hasBinaryColumns;

    protected Table currentTable = null;

    public ImportCsvBulkWriter(
            IDatabasePlatform symmetricPlatform,
            IDatabasePlatform targetPlatform,
            String tablePrefix,
            IStagingManager stagingManager,
            int maxRowsBeforeFlush,
            long maxBytesBeforeFlush,
            DatabaseWriterSettings settings, List<IDatabaseWriterFilter> filters) {
        super(symmetricPlatform,
                targetPlatform,
                tablePrefix,
                settings);
        this.maxRowsBeforeFlush = maxRowsBeforeFlush;
        this.maxBytesBeforeFlush = maxBytesBeforeFlush;
        this.stagingManager = stagingManager;

        // The filters are attached to the writer settings after the superclass constructor has
        // received them.
        this.writerSettings.setDatabaseWriterFilters(filters);
    }

    @Override
    public boolean start(Table table) {
        this.currentTable = table;
        if (super.start(table)) {
            if (targetTable != null) {
                hasBinaryColumns = false;
                // With BinaryEncoding.NONE, binary columns need no conversion, so the plain CSV
                // path is used.
                if (batch.getBinaryEncoding() != BinaryEncoding.NONE) {
                    Column[] columns = targetTable.getColumns();
                    for (Column column : columns) {
                        if (column.isOfBinaryType()) {
                            hasBinaryColumns = true;
                            break;
                        }
                    }
                }

                // An existing staging resource is reused; a new one is created only when none
                // exists yet.
                if (stagedResource == null) {
                    createStagedResource();
                }

            }
        }
        // Returns true whether or not super.start accepted the table; staging is only set up when
        // it did and a target table was resolved.
        return true;

    }

    @Override
    public void end(Table table) {
        try {
            // Staged rows are loaded before the file is closed and deleted, and the finally block
            // runs super.end even if the load throws.
            loadStagedFile();
            if (stagedResource != null) {
                stagedResource.close();
                stagedResource.delete();
            }
        } finally {
            super.end(table);
        }

    }

    @Override
    protected void bulkWrite(CsvData data) {
        // Events rejected by filterBefore are neither staged nor counted toward the thresholds.
        if (filterBefore(data)) {
            DataEventType dataEventType = data.getDataEventType();
            switch (dataEventType) {
                case INSERT:
                    statistics.get(batch).startTimer("LOADMILLIS");
                    byte[] byteData = null;
                    try {
                        // Each column either goes through the CsvWriter or is written straight
                        // into the same buffer as quoted hex. Flushing the writer after every
                        // value keeps its output ahead of any raw bytes written for a later
                        // column.
                        if (hasBinaryColumns) {
                            String[] parsedData = data.getParsedData(CsvData.ROW_DATA);
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            CsvWriter writer = new CsvWriter(new OutputStreamWriter(out), ',');
                            writer.setEscapeMode(CsvWriter.ESCAPE_MODE_BACKSLASH);
                            writer.setRecordDelimiter('\n');
                            writer.setTextQualifier('\"');
                            writer.setUseTextQualifier(true);
                            writer.setForceQualifier(true);
                            writer.setNullString("\\N");

                            Column[] columns = targetTable.getColumns();
                            for (int columnIndex = 0; columnIndex < columns.length; columnIndex++) {
                                // binary values are written as quoted hex directly to the buffer
                                if (columns[columnIndex].isOfBinaryType() && parsedData[columnIndex] != null) {
                                    if (columnIndex > 0) {
                                        out.write(',');
                                    }
                                    out.write('"');
                                    // HEX values are copied unchanged; BASE64 values are decoded
                                    // and re-encoded as hex, so "AQI=" becomes the bytes 01 02 and
                                    // is written as "0102".
                                    if (batch.getBinaryEncoding() == BinaryEncoding.HEX) {
                                        out.write(parsedData[columnIndex].getBytes(Charset.defaultCharset()));
                                    } else if (batch.getBinaryEncoding() == BinaryEncoding.BASE64) {
                                        out.write(
                                                new String(Hex.encodeHex(Base64.decodeBase64(
                                                        parsedData[columnIndex].getBytes(Charset
                                                                .defaultCharset()))))
                                                                        .getBytes(
                                                                                Charset.defaultCharset()));

                                    }

                                    out.write('"');
                                } else {
                                    // Non-binary values and null binary values both go through the
                                    // writer, which is configured above with \N as its null
                                    // string.
                                    writer.write(parsedData[columnIndex], true);
                                    writer.flush();
                                }
                            }
                            // endRecord appends the '\n' record delimiter, and close pushes the
                            // buffered text into out before it is copied.
                            writer.endRecord();
                            writer.close();
                            byteData = out.toByteArray();
                        } else {
                            String[] rowData = getRowData(data, "rowData");
                            // The whole row is escaped in one call, using '\n' as the record end,
                            // '"' as the qualifier and \N for nulls.
                            String formattedData = CsvUtils.escapeCsvData(rowData, '\n', '"', 1, "\\N");
                            byteData = formattedData.getBytes(Charset.defaultCharset());
                        }

                        // Appends the encoded row to the staging file and adds it to the counters
                        // checked against the thresholds.
                        stagedResource.getOutputStream().write(byteData);
                        rowsStaged++;
                        bytesStaged += byteData.length;
                    } catch (Exception ex) {
                        // Any failure is rethrown as the platform's translated SQL exception.
                        throw getPlatform().getSqlTemplate().translate(ex);
                    } finally {
                        statistics.get(batch).stopTimer("LOADMILLIS");
                        // These counters are incremented in finally, so a row that fails to stage
                        // is still counted.
                        statistics.get(batch).increment("STATEMENTCOUNT");
                        statistics.get(batch).increment("LINENUMBER");
                    }

                    break;
                default:
                    // Inserts staged so far are loaded first, so an update or delete is applied
                    // after the inserts that came before it in the batch.
                    loadStagedFile();
                    writeDefault(data);
                    break;

            }
            if (rowsStaged >= maxRowsBeforeFlush || bytesStaged >= maxBytesBeforeFlush) {
                loadStagedFile();
            }
            filterAfter(data);
        }
    }

    protected void loadStagedFile() {
        // Does nothing when no rows are staged, which makes calls from end and from the threshold
        // check harmless on an empty file.
        if (rowsStaged > 0 && stagedResource != null) {
            // Closing flushes the staged bytes to disk before the database reads the file.
            stagedResource.close();
            statistics.get(batch).startTimer("LOADMILLIS");
            JdbcSqlTransaction jdbcTransaction = (JdbcSqlTransaction) getTargetTransaction();
            // Only the statement is closed: the connection belongs to the target transaction.
            Connection connection = jdbcTransaction.getConnection();
            try (Statement stmt = connection.createStatement()) {
                DatabaseInfo dbInfo = getPlatform().getDatabaseInfo();
                String quote = dbInfo.getDelimiterToken();
                String catalogSeparator = dbInfo.getCatalogSeparator();
                String schemaSeparator = dbInfo.getSchemaSeparator();
                // Backslashes in the assembled text are turned into forward slashes, so a staging
                // path such as C:\stage\t.csv appears as C:/stage/t.csv.
                String sql = String.format("IMPORT INTO " + getTargetTable().getQualifiedTableName(quote, catalogSeparator, schemaSeparator) + " FROM " +
                        "LOCAL CSV FILE '" + stagedResource.getFile().getAbsolutePath()).replace('\\', '/') + "' "+
                        " COLUMN SEPARATOR = ','" +
                        "  ROW SEPARATOR = 'LF'" +
                        ";";

                logger.debug(sql);
                stmt.execute(sql);
                // Each load is committed at once, so rows loaded earlier stay committed if a later
                // event in the batch fails.
                getTargetTransaction().commit();
            } catch (SQLException ex) {
                throw getPlatform().getSqlTemplate().translate(ex);
            } finally {
                statistics.get(batch).stopTimer("LOADMILLIS");
                // Runs even when the import fails: the file is deleted, a fresh one is created and
                // both counters start again from zero.
                stagedResource.delete();
                createStagedResource();
                rowsStaged = 0;
                bytesStaged = 0;
            }
        }
    }

    protected void createStagedResource() {
        // The file name is the table name followed by the batch id, so table orders in batch 42
        // stages to orders42.csv under bulkloaddir.
        stagedResource = stagingManager.create("bulkloaddir", targetTable.getName() + this.getBatch().getBatchId() + ".csv");
    }

}
