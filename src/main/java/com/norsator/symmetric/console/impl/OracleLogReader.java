/*
 * Wraps a JDBC ResultSet of log-miner rows and turns it into a forward stream of OracleLogRow
 * objects. Each row read is mapped column by column, internal rows are skipped, and a row flagged
 * as continued has the SQL of the following rows appended until a row without the flag ends the
 * statement. Returned rows are also queued in pendingRows, so callers can peek at the oldest
 * unconsumed row and must call removeRow once they are done with it. Every access advances the
 * same shared cursor, so the object serves one consumer.
 */
package com.norsator.symmetric.console.impl;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleLogReader {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Columns left out of the debug dump of a row; they appear only when trace logging is on.
     */
    private static final Set<String> ignoredColumns = new HashSet<>(
            Arrays.asList(new String[] {"XIDUSN", "XIDSLT", "XIDSQN", "PXIDUSN", "PXIDSLT", "PXIDSQN",
                    "TX_NAME", "OPERATION_CODE", "SEG_TYPE", "SESSION_INFO", "THREAD#", "SEQUENCE#",
                    "RBASQN", "RBABLK", "RBABYTE", "UBAFIL", "UBABLK", "UBAREC", "UBASQN",
                    "REDO_VALUE", "UNDO_VALUE", "OBJECT_ID", "EDITION_NAME", "CLIENT_ID",
                    "SRC_CON_NAME", "SRC_CON_ID", "SRC_CON_UID", "SRC_CON_DBID", "SRC_CON_GUID"}));

    private ResultSet resultSet;
    
    /**
     * Rows handed out by nextRow and not yet removed, oldest first; peekRow reads its head.
     */
    private Queue<OracleLogRow> pendingRows = new LinkedList<OracleLogRow>();  

    public OracleLogReader(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    /**
     * Always advances the cursor, even when rows are already pending, and returns null once the
     * result set is exhausted. Continuation rows are consumed here, so the returned row already
     * holds the whole statement. Any failure, including a SQLException, is rethrown as
     * OracleLogMinerException.
     */
    public OracleLogRow nextRow() {
        OracleLogRow row;
        try {
            while (resultSet.next()) {
                row = readLogRow(resultSet);
                if(!row.isInternal()) {
                    String continuationSql = readContinuation(row);
                    if (continuationSql != null && continuationSql.length() > 0) {
                        row.setSql(row.getSql() + continuationSql);
                    }
                    pendingRows.offer(row);
                    return row;
                }
            }
        } catch (Exception ex) {
            throw new OracleLogMinerException("Failed to scroll to next log record.", ex);
        }
        return null;
    }
    
    /**
     * Returns the oldest pending row without removing it, and reads a new row only when nothing is
     * pending, so repeated calls return the same row until removeRow takes it out.
     */
    public OracleLogRow peekRow() {
        if (!pendingRows.isEmpty()) {
            return pendingRows.peek();
        } else {
            return nextRow();
        }
    }
    
    /**
     * A CSF value above zero marks the row's SQL as continued in the next row. The row keeps a
     * reference back to this reader, and a failure on any column is wrapped together with the
     * partly filled row.
     */
    protected OracleLogRow readLogRow(ResultSet resultSetLogRow) {
        OracleLogRow logRow = new OracleLogRow();
        logRow.setLogResultSet(this);
        try {
            if (logger.isDebugEnabled()) {
                logResultSet(resultSetLogRow);
            }
            logRow.setScn(resultSetLogRow.getLong("SCN"));
            logRow.setCscn(resultSetLogRow.getLong("CSCN"));
            logRow.setSqlContinuationFlag(resultSetLogRow.getInt("CSF") > 0);
            logRow.setTransactionId(resultSetLogRow.getString("XID"));
            logRow.setOwner(resultSetLogRow.getString("SEG_OWNER"));
            logRow.setTableName(resultSetLogRow.getString("TABLE_NAME"));
            logRow.setOperation(resultSetLogRow.getString("OPERATION"));
            logRow.setSql(resultSetLogRow.getString("SQL_REDO"));
            logRow.setTimestamp(resultSetLogRow.getTimestamp("TIMESTAMP"));
            logRow.setCommitTimestamp(resultSetLogRow.getTimestamp("COMMIT_TIMESTAMP"));
            logRow.setRedoLogSequence(resultSetLogRow.getLong("SEQUENCE#"));
            logRow.setInfo(resultSetLogRow.getString("INFO"));
            logRow.setSavepointRollback(resultSetLogRow.getInt("ROLLBACK"));
            logRow.setRowId(resultSetLogRow.getString("ROW_ID"));
        }
        catch (Exception ex) {
            throw new OracleLogMinerException("Failed while reading log row " + logRow, ex);
        }
        return logRow;
    }
    
    public void removeRow(OracleLogRow oracleLogRow) {
        pendingRows.remove(oracleLogRow);
    }

    /**
     * Returns null when the row is not continued. Otherwise each following row is read and its SQL
     * appended, and that row's own flag decides whether to continue: for A(CSF=1), B(CSF=1),
     * C(CSF=0) the result is the SQL of B plus C, which nextRow then appends to A's SQL.
     */
    protected String readContinuation(OracleLogRow oracleLogRow) throws SQLException {
        StringBuilder sqlBuffer = null;
        OracleLogRow continuationRow = oracleLogRow;
        while (continuationRow.isSqlContinuationFlag()) {
            if (sqlBuffer == null) {
                sqlBuffer = new StringBuilder(4000);
            }
            // A continued row at the end of the result set cannot be completed, so it fails rather
            // than returning a truncated statement.
            if (!resultSet.next()) {
                throw new OracleLogMinerException(
                        "Found a log entry with continuationFlag=true but could not read next() on the result set. "
                                + oracleLogRow);
            }
            continuationRow = readLogRow(resultSet);
            sqlBuffer.append(continuationRow.getSql());
        }
        return sqlBuffer != null ? sqlBuffer.toString() : null;
    }

    /**
     * Emits one name=value line per column at info level, although it is only called when debug is
     * enabled; any failure here is logged as a warning and never stops reading.
     */
    protected void logResultSet(ResultSet resultSetLogRow) {
        StringBuilder buff = new StringBuilder();
        buff.append("\n");
        try {
            ResultSetMetaData meta = resultSetLogRow.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); ++i) {
                String name = meta.getColumnName(i);
                if (logger.isTraceEnabled() || !ignoredColumns.contains(name)) {
                    Object value = resultSetLogRow.getString(name);
                    buff.append("\t").append(name).append("=").append(value).append("\n");
                }
            }
            logger.info("Read log row:\n{}", buff);
        }
        catch (Exception ex) {
            logger.warn("Failed to properly log result set details " + resultSetLogRow, ex);
        }
    }
    
}
