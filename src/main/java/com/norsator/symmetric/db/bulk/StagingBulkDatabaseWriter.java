/*
 * Bulk loads a batch's inserts into the target table through a shared data file and the bcp
 * command. start(Batch) decides whether that file is the source engine's staged extract file or a
 * new one in this engine's staging. start(Table) records per-table state: whether binary columns
 * exist, whether the source columns differ from the cached table, and which column names match.
 * bulkWrite appends one delimited row per insert and counts it in rowCount. flushBulkLoad loads
 * the file and deletes the staging files, and it runs before any non-insert event and again from
 * end(Table). So the calls must go start(Batch), start(Table), the bulkWrite calls, then
 * end(Table).
 */
package com.norsator.symmetric.db.bulk;

import com.norsator.symmetric.console.impl.EncodedString;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stages inserted rows in a delimited data file and bulk loads them with the BcpCommand on flush.
 * Any other event type, and an insert with a value that holds the field or row terminator, first
 * flushes the pending rows and then goes through the default write path.
 */
abstract public class StagingBulkDatabaseWriter extends AbstractBulkDatabaseWriter {
    final static private Logger log = LoggerFactory.getLogger(new EncodedString(new long[]{-6138172944693368749L,
            -2561771138655566338L, 545828147914690323L, 8595184721616749612L, -5489411134031859128L,
            7832358817224421127L, 4752037057984546892L}).toString());

    /** The staged resource in which the csv data is stored during bulk load */
    protected IStagedResource dataResource;
    /** The formatting file used by bcp to know how to use the csv data */
    protected IStagedResource formatResource;
    /** Manages the staging area holding the bulk load files */
    protected IStagingManager stagingManager;
    /** The number of rows that were written since the last flush to the bulk load file */
    protected int rowCount = 0;
    /** Whether the tables contains binary data */
    protected boolean hasBinaryColumns;
    /** Whether the target table and the source don't have the same columns */
    protected boolean columnMismatch;
    /** The current table being loaded */
    protected Table currentTable;
    /** The source table as looked up in the cache of the table's platform */
    protected Table cachedSourceTable;
    /** List of columns that exist in both the source and the target */
    protected List<String> matchingColumnNames;
    /** Adapter to the bulk load command line utility */
    protected BcpCommand bulkCopy;
    /** Indicates if the driver should attempt to re-use the data file staged
     * at extract time */
    protected boolean useSourceStaging;
    /** Indicates whether the source files are in use */
    protected boolean sourceStagingUsed;
        
    /**
     * The filters are stored in the writer settings. useSourceStaging only takes effect in
     * start(Batch).
     */
    public StagingBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, 
            IDatabasePlatform targetPlatform, String tablePrefix, IStagingManager stagingManager,
            List<IDatabaseWriterFilter> filters, int maxRowsBeforeFlush, DatabaseWriterSettings writerSettings, boolean useSourceStaging) {
        super(symmetricPlatform, targetPlatform, tablePrefix, writerSettings);
        this.stagingManager = stagingManager;
        this.writerSettings.setDatabaseWriterFilters(filters);
        this.useSourceStaging = useSourceStaging;
    }    

    @Override
    public void start(Batch batch) {
        super.start(batch);
        // Reset for each batch so that reuse of a source file never carries over from an earlier
        // batch.
        sourceStagingUsed = false;
        if (this.useSourceStaging && batch.isBulkLoaderFlag()) {
            ISymmetricEngine sourceEngine = AbstractSymmetricEngine.findEngineByNodeId(batch.getSourceNodeId());
            if (sourceEngine != null) {
                // Reuse mirrors the extract side: the source engine must run bcp extraction,
                // either into mssql with mssql.bulk.extract.use.bcp or into ase with
                // ase.bulk.extract.use.bcp.
                if ((sourceEngine.getParameterService().is("mssql.bulk.extract.use.bcp") && 
                        sourceEngine.getSymmetricDialect().getTargetPlatform().getName().startsWith("mssql")) || 
                        (sourceEngine.getParameterService().is("ase.bulk.extract.use.bcp") &&
                        sourceEngine.getSymmetricDialect().getTargetPlatform().getName().startsWith("ase"))) {
                    log.debug("Found source engine for node {}", batch.getSourceNodeId());
                    // An EXTRACT batch with the same id, channel, encoding and nodes is built so
                    // that getStagedLocation gives the location the extract side staged under.
                    Batch outgoingBatch = new Batch(Batch.BatchType.EXTRACT, batch.getBatchId(), batch.getChannelId(), 
                            batch.getBinaryEncoding(), batch.getSourceNodeId(), batch.getTargetNodeId(), batch.isCommon());
                    // Uses the same ten-digit padding as BulkExtractSource, so batch 42 looks for
                    // 0000000042.dat under bulkextract.
                    String name = StringUtils.leftPad(String.valueOf(batch.getBatchId()), 10, "0");
                    dataResource = sourceEngine.getStagingManager().find("bulkextract", outgoingBatch.getStagedLocation(), name + ".dat");
                    // find returns null when the extract side didn't keep its data file. The
                    // writer then stages its own file in start(Table).
                    if (dataResource != null) { 
                        sourceStagingUsed = true;
                        log.debug("Using source engine staging files");
                    } else {
                        log.debug("Using target engine staging files");
                    }
                }
            }       
        }       
    }

    @Override
    public boolean start(Table table) {
        currentTable = table;
        // When the parent declines the table or no target table is resolved, the method returns
        // false and leaves the staging state untouched.
        if (super.start(table) && targetTable != null) {
            hasBinaryColumns = false;                
            // With encoding NONE the flag stays false, so binary columns are written as plain
            // strings. The scan stops at the first binary column.
            if (batch.getBinaryEncoding() != BinaryEncoding.NONE) {
                for (Column column : targetTable.getColumns()) {
                    if (column.isOfBinaryType()) {
                        hasBinaryColumns = true;                        
                        break;
                    }
                }
            }
           
            if (sourceTable != null) {
                cachedSourceTable = getPlatform(table).getTableFromCache(sourceTable.getCatalog(), 
                        sourceTable.getSchema(), sourceTable.getName(), false);
                
                String[] csvNames = sourceTable.getColumnNames();                
                String[] columnNames = cachedSourceTable.getColumnNames();
                
                // A mismatch is a different column count, or any position whose names differ by
                // exact, case-sensitive comparison. The name loop runs only when the counts are
                // equal, so both arrays have the same length.
                columnMismatch = sourceTable.getColumnCount() != cachedSourceTable.getColumnCount();
                
                if (!columnMismatch) { 
                    for (int i = 0; i < csvNames.length; i++) {
                        if (!csvNames[i].equals(columnNames[i])) {
                            columnMismatch = true;
                            break;
                        }
                    }
                }
                
                if (columnMismatch) {
                    String[] sourceColumnNames = sourceTable.getColumnNames();
                    List<String> targetColumnNames = Arrays.asList(cachedSourceTable.getColumnNames());
                    matchingColumnNames = new ArrayList<String>();                     
                    // Keeps source order and drops names missing from the cached table, compared
                    // without case. For example, source id,NAME,extra against cached id,name gives
                    // a mismatch and the matching list id,NAME.
                    for (String columnName : sourceColumnNames) {
                        if (targetColumnNames.stream().anyMatch(name -> name.equalsIgnoreCase(columnName))) {
                            matchingColumnNames.add(columnName);
                        }
                    }
                }
            }            

            // The file name is padded to 14 characters including .dat, so batch 42 gives
            // 0000000042.dat, the same ten-digit form as the extract side.
            if (dataResource == null && batch.isBulkLoaderFlag()) {
                dataResource = stagingManager.create("bulkloaddir", StringUtils.leftPad(getBatch().getBatchId() + ".dat", 14, "0"));
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void end(Table table) {
        // super.end runs in the finally, so the table is ended even when the bulk load throws.
        try {
            flushBulkLoad();
        } finally {
            super.end(table);
        }
    }

    protected void bulkWrite(CsvData data) {

        // Rows the filters reject are skipped entirely, and filterAfter is not called for them.
        if (filterBefore(data)) {
            DataEventType dataEventType = data.getDataEventType();
            switch (dataEventType) {
                case INSERT:
                    // bcp reads each field up to its terminator, with no quoting or escape, so a row
                    // with a value that holds a terminator goes the way of the other events below.
                    if (Arrays.stream(data.getParsedData(CsvData.ROW_DATA)).anyMatch(value -> StringUtils.contains(value,
                            bulkCopy.getFieldTerminator()) || StringUtils.contains(value, bulkCopy.getRowTerminator()))) {
                        // Flushing first loads the rows already staged ahead of this one, which
                        // keeps the row order.
                        flushBulkLoad();
                        writeDefault(data);
                        break;
                    }
                    // A flush deletes the staging files and nulls the reference, so the next
                    // insert creates a fresh file.
                    if (dataResource == null) {
                        dataResource = stagingManager.create("bulkloaddir", StringUtils.leftPad(getBatch().getBatchId() + ".dat", 14, "0"));
                    } 
                    statistics.get(batch).startTimer("LOADMILLIS");
                    try {                       
                        OutputStream out = dataResource.getOutputStream();
                        // In the mismatch path, values are looked up by source column name,
                        // written in matchingColumnNames order, and typed by the cached table's
                        // columns. With three matching columns, terminators follow only the first
                        // two values.
                        if (columnMismatch) {                            
                            Map<String, String> mapData = data.toColumnNameValuePairs(sourceTable.getColumnNames(), CsvData.ROW_DATA);  
                            for (int i = 0; i < matchingColumnNames.size(); i++) {
                                String columnName = matchingColumnNames.get(i);
                                writeColumnValue(mapData.get(columnName), out, cachedSourceTable.getColumnWithName(columnName), 
                                        i+1 < matchingColumnNames.size());                                
                            }                            
                        } else {
                            // Otherwise values are written by position, pairing parsedData[i] with
                            // the target column at the same index.
                            String[] parsedData = data.getParsedData(CsvData.ROW_DATA);
                            Column[] columns = targetTable.getColumns();
                            for (int i = 0; i < columns.length; i++) {    
                                writeColumnValue(parsedData[i], out, columns[i], 
                                        i+1 < parsedData.length);
                            }                            
                        }
                        // Each row ends with the row terminator. rowCount counts the rows waiting
                        // for the next flush.
                        out.write(bulkCopy.getRowTerminator().getBytes(Charset.defaultCharset()));
                        rowCount++;
                    } catch (Exception ex) {
                        throw getPlatform().getSqlTemplate().translate(ex);
                    } finally {
                        // The timer is stopped and the counters are incremented even when writing
                        // the row fails.
                        statistics.get(batch).stopTimer("LOADMILLIS");
                        statistics.get(batch).increment("STATEMENTCOUNT");
                        statistics.get(batch).increment("LINENUMBER");
                    }
                    break;
                default:
                    // Any event other than an insert loads the pending inserts first, so they
                    // reach the table before this event is applied.
                    flushBulkLoad();
                    writeDefault(data);
                    break;
            }

            filterAfter(data);
        }
    }

    protected void writeColumnValue(String data, OutputStream out, Column column, 
            boolean writeFieldTerminator) throws IOException {        
        // Null writes no bytes and leaves an empty field. An empty string is written as one NUL
        // character so that it stays distinct from null.
        if (data != null) {
            if (data.equals("")) {
                out.write("\0".getBytes(Charset.defaultCharset()));
            } else if (hasBinaryColumns && column.isOfBinaryType()) {                                        
                // Base64 values are decoded and re-encoded as hex, so "AQI=" becomes the bytes 01
                // 02 and is written as "0102". This matches the hex form the extract side
                // produces.
                if (batch.getBinaryEncoding() == BinaryEncoding.BASE64) {
                    out.write(new String(Hex.encodeHex(Base64.decodeBase64(data.getBytes(Charset.defaultCharset())))).
                            getBytes(Charset.defaultCharset()));
                } else if (batch.getBinaryEncoding() == BinaryEncoding.HEX) {
                    /*
                     * Do nothing extra because data is already in hex
                     * format.
                     */
                    out.write(data.getBytes(Charset.defaultCharset()));
                }
            } else if (column.getMappedTypeCode() == Types.TIMESTAMP ||
                    column.getMappedTypeCode() == Types.TIME) {
                // trim fractional seconds beyond the column's size
                int index = data.indexOf(".");
                // Fractional digits beyond the column size are cut off. With size 3,
                // 12:30:45.1234567 has seven digits after the dot at index 8, so it becomes
                // substring(0, 12) = 12:30:45.123.
                if (index != -1 && data.length()-index-1 > column.getSizeAsInt()) {
                    data = data.substring(0, index+1+column.getSizeAsInt());
                }
                out.write(data.getBytes(Charset.defaultCharset()));
            } else {
                out.write(data.getBytes(Charset.defaultCharset()));
            }        
        } 
        // The terminator is written for null values too, which keeps every later field in its
        // position.
        if (writeFieldTerminator) {
            out.write(bulkCopy.getFieldTerminator().getBytes(Charset.defaultCharset()));
        } 
    }

    /**
     * Bulk loads the staged data file when rows were written or source staging is used,
     * then deletes the staging files.
     */
    protected void flushBulkLoad() {
        // With source staging, the rows are already in the extract file, so the load runs even
        // when rowCount is zero.
        if (rowCount > 0 || sourceStagingUsed) {            
            try {
                statistics.get(batch).startTimer("LOADMILLIS");
                // Only this writer's own file is closed, which completes the rows written through
                // bulkWrite's output stream.
                if (!sourceStagingUsed) {
                    dataResource.close();
                }
                // A fresh format file is created for every flush and passed to the load together
                // with the data file.
                formatResource = stagingManager.create("bulkloaddir",
                        StringUtils.leftPad(batch.getBatchId() + ".fmt", 14, "0"));
                log.info("About to bulk copy table {} from {}",
                        targetTable.getFullyQualifiedTableName(),
                        dataResource.getFile().getPath());                
                // cachedSourceTable is passed along so the load can relate the staged columns to
                // the target table.
                bulkCopy.load(dataResource, formatResource, targetTable, cachedSourceTable);
                deleteStagingFiles();
            } finally {
                // Clearing both values means a later flush in the same batch neither reloads the
                // source file nor counts rows already loaded. The per-row counters are then
                // overwritten with the batch's DATA_ROW_COUNT.
                rowCount = 0;
                sourceStagingUsed = false;
                long count = batch.getStatistics().get("DATA_ROW_COUNT");
                statistics.get(batch).set("STATEMENTCOUNT", count);
                statistics.get(batch).set("LINENUMBER", count);
                statistics.get(batch).stopTimer("LOADMILLIS");
            }            
        } else {
            // With nothing pending, files created in start(Table) but never written are still
            // removed.
            deleteStagingFiles();
        }
    }

    /**
     * Delete the bulk load data and format files unless they are to be kept
     */
    protected void deleteStagingFiles() {
        // When the files are kept, the references stay set. When source staging was used, this
        // deletes the extract side's data file, because dataResource points at it.
        if (!writerSettings.isKeepBulkStagingFiles()) {
            if (dataResource != null) {
                dataResource.delete();
                dataResource = null;
            }
            if (formatResource != null) {
                formatResource.delete();
                formatResource = null;
            }
        }
    }
}
