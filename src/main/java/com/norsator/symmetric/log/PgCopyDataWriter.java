/*
 * Receives captured changes one at a time and streams them into the data table through a
 * PostgreSQL COPY stream, one stream per transaction. The first onData call of a transaction
 * commits the transaction and opens the stream. Each call then converts a Data into a string row
 * ordered like COLUMN_NAMES. onTransactionEnd closes the stream to commit the rows, and onError
 * aborts it. The pgCopyStream field is the shared state: null means no COPY is in progress, and
 * both end paths reset it to null so the next change starts a new stream.
 */
package com.norsator.symmetric.log;

import com.norsator.symmetric.console.impl.EncodedString;
import com.norsator.symmetric.db.bulk.PgCopyWriter;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.db.sql.SqlException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.model.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes captured data to the PostgreSQL data table with PGCOPY.
 */
public class PgCopyDataWriter implements LogMinerCallback {

    private final Logger log = LoggerFactory.getLogger(new EncodedString(new long[]{-5783725336505739905L, 5292168305414640585L, 8686037093842132711L, 5232313814865696748L, -1983868351583638727L, -4242972707139108851L, 3308634111738099271L, -7692885656964447440L}).toString());
    
    /**
     * Column order of every row written; toInternalRow must build its array in exactly this order,
     * since values are matched by position.
     */
    protected static final String [] COLUMN_NAMES = {"table_name","event_type","row_data","pk_data","old_data","trigger_hist_id","channel_id","transaction_id","source_node_id","create_time"};
    
    protected ISymmetricEngine engine;
    protected DatabaseInfo databaseInfo;
    protected PgCopyWriter pgCopyStream;
    protected Table dataTable;
    protected Column [] columns;
    protected final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    public PgCopyDataWriter(ISymmetricEngine engine) {
        this.engine = engine;
        this.databaseInfo = engine.getDatabasePlatform().getDatabaseInfo();
        // The table model is built once here and its columns are reused for every written row.
        this.dataTable = createDataTable();
        this.columns = dataTable.getColumns();
    }

    @Override
    public void onData(JdbcSqlTransaction transaction, Data data) {
        // Opened lazily so a transaction without captured rows never starts a COPY.
        if (pgCopyStream == null) {
            openStream(transaction);
        }
        try {
            String [] internalData = toInternalRow(data);
            pgCopyStream.writeRow(columns, internalData);
        } catch (SQLException | IOException e) {
            throw new SqlException(e);
        }
    }

    @Override
    public void onTransactionEnd(JdbcSqlTransaction transaction) {
        if (pgCopyStream != null) {
            String diagInfo = String.format("Rows=%d, Rows per second=%.1f", pgCopyStream.getRowCount(), pgCopyStream.getRowsPerSecond()) ;
            try {
                pgCopyStream.close();
                log.info("Closed PGCOPY stream and committed data. {}", diagInfo);
            } catch (Exception e) {
                log.error("Error while closing PGCOPY and committing data. " + diagInfo, e);
                throw engine.getDatabasePlatform().getSqlTemplate().translate(e);
            } finally {
                // Cleared even when close fails, so the next onData opens a new stream instead of
                // reusing the failed one.
                pgCopyStream = null;
            }
        }
    }

    @Override
    public void onError(Exception e) {
        if (this.pgCopyStream != null) {
            try {
                // The field is reset in finally even when the abort throws, so the next change
                // opens a fresh stream.
                this.pgCopyStream.abortCopy();
            } catch (SQLException se) {
                throw new SqlException(se);
            } finally {
                this.pgCopyStream = null;
            }
        }
    }
    
    /**
     * Declares the data table columns that are to be inserted into.
     */
    protected Table createDataTable() {
        IDatabasePlatform platform = engine.getDatabasePlatform();
        String catalogName = platform.getDefaultCatalog();
        String schemaName = platform.getDefaultSchema();
        String tableName = TableConstants.getTableName(engine.getTablePrefix(), "data");
        
        // No primary key columns are declared, only the ten columns that COPY fills.
        return new Table(catalogName, schemaName, tableName, COLUMN_NAMES, new String []{});
    }
    
    /**
     * Converts the data to an array of strings to be passed to PgCopyWriter.
     */
    protected String [] toInternalRow(Data data) {
        try {
            // A change without trigger history gets -1 as its trigger_hist_id, and a missing
            // create time falls back to the current time.
            String triggerHistoryId = String.format("%d", data.getTriggerHistory() != null ? data.getTriggerHistory().getTriggerHistoryId() : -1);
            String createTime = timestampFormat.format(data.getCreateTime() == null ? new Date() : data.getCreateTime());

            // Element order matches COLUMN_NAMES position by position, e.g. the sixth value is the
            // trigger history id.
            String [] internalData = new String [] {
                    data.getTableName(),
                    data.getDataEventType().getCode(),
                    data.getRowData(),
                    data.getPkData(),
                    data.getOldData(),
                    triggerHistoryId,
                    data.getChannelId(),
                    data.getTransactionId(),
                    data.getSourceNodeId(),
                    createTime };
            return internalData;
        } catch (Exception e) {
            log.error("Failed to convert row data into internal data record", e);
            throw engine.getDatabasePlatform().getSqlTemplate().translate(e);
        }
    }
    
    /**
     * Opens the PGCOPY stream.
     * @param transaction the transaction from which to open the stream.
     */
    protected void openStream(JdbcSqlTransaction transaction) {
        // The savepoint name ends with the current epoch milliseconds zero-padded to at least
        // twelve digits, so streams opened at different milliseconds get distinct names.
        String savePointName = String.format("sym_pgcopyin_csv_logminer_%012d", new Date().getTime());
        String diagInfo = "SavePoint=" + savePointName;
        try {
            log.debug("Setting up PGCOPY stream for {}", diagInfo);
            // Pending work on the transaction is committed before COPY starts, so the stream
            // begins from a committed state.
            transaction.commit();
            pgCopyStream = new PgCopyWriter(transaction, this.dataTable, this.databaseInfo, false, savePointName);
            log.debug("Initalized PGCOPY stream for {}", diagInfo);
        } catch (Exception e) {
            log.error("Error for " + diagInfo, e);
            // Left null on failure so a later onData tries to open a stream again.
            pgCopyStream = null;
            throw engine.getDatabasePlatform().getSqlTemplate().translate(e);
        }
    }
    
}
