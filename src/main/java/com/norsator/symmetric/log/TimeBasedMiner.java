/*
 * Mines inserted rows from tables whose triggers name a time-based capture column, turning each
 * row that matches into an INSERT Data event. The open method orders the triggers by foreign keys
 * and starts a query on the first usable table. The hasData method drains that cursor row by row
 * and calls nextCursor to move to the next table once the cursor runs dry. A time capture column
 * is read within the window from setStartId and setEndId. A numeric one uses a per-table window of
 * 50000 values from a saved position, and that position is stored and committed after each table
 * through the transaction given to setTransaction. Callers set the trigger map, window and
 * transaction before open, alternate hasData and readData, and finish with close.
 */
package com.norsator.symmetric.log;

import com.norsator.symmetric.console.impl.EncodedString;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.model.TypeMap;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.mapper.RowMapper;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.TriggerHistory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeBasedMiner implements JournalDataReader {
    private final Logger log = LoggerFactory
            .getLogger(new EncodedString(new long[] { 8886704204307295887L, -5675360542843720959L,
                    -728619952665306708L, -3843516293604016341L, -2325079167859626931L, -19937061507662264L,
                    8971852687259326998L }).toString());
    protected ISymmetricEngine engine;
    protected ISqlTemplate sqlTemplate;
    /**
     * Expected to be keyed by fully qualified table name, since the foreign-key ordering looks
     * triggers up by that name.
     */
    protected Map<String, LogTrigger> logTriggerMap;
    protected Iterator<LogTrigger> logIterator;
    protected LogTrigger logTrigger;
    /**
     * Holds the event found by the last hasData call that returned true, until readData hands it
     * out.
     */
    protected Data nextData;
    /**
     * Time window in epoch milliseconds, bound as the query's inclusive lower and exclusive upper
     * timestamps.
     */
    protected long timeStartId;
    protected long timeEndId;
    protected long timeCurrentId;
    /**
     * Numeric window for the current table. The start is the saved position or the table's max
     * key, and the end begins at start + 50000 before hasData replaces it with the highest value
     * read.
     */
    protected long tableNumericStartId;
    protected long tableNumericEndId;
    protected long totalRowsScanned;
    protected ISqlReadCursor<Row> cursor;
    protected IDatabasePlatform targetPlatform;
    protected DatabaseInfo databaseInfo;
    protected Table currentTable;
    protected String currentFullyQualifiedTableName;
    protected boolean isNumericCaptureColumn;
    protected String numericCaptureColumnName;
    /**
     * Becomes true once the current numeric table's cursor returns a row, and it decides whether
     * the saved position advances.
     */
    protected boolean hasReadNumericCaptureData;
    /**
     * Set by setTransaction and committed by savePositionAndCommitByTable, so it must be supplied
     * before any numeric table is mined.
     */
    protected ISqlTransaction transaction;
    protected Map<String, OpenTransaction> openTransactionsByTable;

    public TimeBasedMiner(ISymmetricEngine engine) {
        this.engine = engine;
        // The SQL template, platform and database info all come from the dialect's target
        // platform, so every query here runs against that platform.
        this.sqlTemplate = engine.getTargetDialect().getTargetPlatform().getSqlTemplate();
        this.targetPlatform = engine.getTargetDialect().getTargetPlatform();
        this.databaseInfo = targetPlatform.getDatabaseInfo();
        this.openTransactionsByTable = new HashMap<String, OpenTransaction>();
    }

    public void open() throws MinerException {
        // Triggers whose tables have no cached metadata are left out at this step and never mined.
        List<LogTrigger> orderedLogTriggers = getLogTriggersInForeignKeyOrder();
        if (log.isDebugEnabled()) {
            log.debug("Scanning for {} tables: [{}]", orderedLogTriggers.size(),
                    LogTrigger.buildSummaryFromList(orderedLogTriggers));
        }
        logIterator = orderedLogTriggers.iterator();
        // Opens the first usable cursor right away, so the first hasData call can read rows.
        nextCursor();
    }

    /**
     * Closes the current cursor and opens one for the next trigger whose capture column exists on
     * its table, skipping the others. When the iterator is already empty on entry, cursor becomes
     * null and timeCurrentId jumps to timeEndId. When every remaining trigger is skipped, cursor
     * is also left null, but timeCurrentId stays as it was.
     */
    protected void nextCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        if (logIterator.hasNext()) {
            while (logIterator.hasNext()) {
                logTrigger = logIterator.next();
                if (StringUtils.isEmpty(logTrigger.getTrigger().getTimeBasedCaptureColumn())) {
                    continue;
                } else {

                    TriggerHistory history = logTrigger.getTriggerHistory();
                    Table table = engine.getTargetDialect()
                            .getTargetPlatform()
                            .getTableFromCache(history.getSourceCatalogName(),
                                    history.getSourceSchemaName(),
                                    history.getSourceTableName(),
                                    false);

                    Column captureColumn = table.getColumnWithName(logTrigger.getTrigger()
                            .getTimeBasedCaptureColumn());

                    // A trigger naming a column that the table lacks is logged and skipped, not
                    // treated as an error.
                    if (captureColumn == null) {
                        log.info("Unable to find column "
                                + logTrigger.getTrigger().getTimeBasedCaptureColumn() + " on table "
                                + table.getFullyQualifiedTableName());
                        continue;
                    }

                    // Chooses the window type from the column's JDBC type. The numeric branch sets
                    // currentTable and the table name first, because getContextNextIdName and
                    // getTableMaxId read them.
                    if (TypeMap.isNumericType(captureColumn.getJdbcTypeCode())) {
                        isNumericCaptureColumn = true;
                        currentTable = table;
                        currentFullyQualifiedTableName = table.getFullyQualifiedTableName();
                        tableNumericStartId = engine.getContextService().getLong(getContextNextIdName());
                        // Zero means no position was saved for this table, so mining starts at the
                        // table's highest key. For example, a max of 1000 gives the window [1000,
                        // 51000), which includes the row holding 1000.
                        if (tableNumericStartId == 0) {
                            tableNumericStartId = getTableMaxId();
                        }
                        tableNumericEndId = tableNumericStartId + 50000;
                        hasReadNumericCaptureData = false;
                        numericCaptureColumnName = captureColumn.getName();
                        log.debug(
                                "Starting numeric mining for table " + currentFullyQualifiedTableName
                                        + " with pk=" + tableNumericStartId);
                    } else {
                        isNumericCaptureColumn = false;
                    }
                    String sql = getChangeTableSql(history, logTrigger, table, isNumericCaptureColumn);
                    if (log.isDebugEnabled()) {
                        if (isNumericCaptureColumn) {
                            log.debug("Running SQL: {} [{}, {}]", sql, tableNumericStartId,
                                    tableNumericEndId);

                        } else {

                            log.debug("Running SQL: {} [{}, {}]", sql, new Date(timeStartId),
                                    new Date(timeEndId));
                        }
                    }

                    // The bind values fill the two placeholders added by getChangeTableSql.
                    // Numeric bounds are bound as NUMERIC, and time bounds as TIMESTAMP dates
                    // built from the millisecond fields.
                    Object[] rangeValues;
                    int[] rangeTypes;
                    if (isNumericCaptureColumn) {
                        rangeValues = new Object[]{ tableNumericStartId, tableNumericEndId };
                        rangeTypes = new int[]{ Types.NUMERIC, Types.NUMERIC };
                    } else {
                        rangeValues = new Object[]{ new Date(timeStartId), new Date(timeEndId) };
                        rangeTypes = new int[]{ Types.TIMESTAMP, Types.TIMESTAMP };
                    }

                    cursor = sqlTemplate.queryForCursor(sql, new RowMapper(),
                            rangeValues,
                            rangeTypes);
                }
                // Leaves the loop after the first trigger that opened a cursor; skipped triggers
                // reach continue and never get here.
                break;
            }
        } else {
            cursor = null;
            timeCurrentId = timeEndId;
        }
    }

    /**
     * Returns the highest value of the table's first primary-key column. The table is named with
     * the target platform's delimiter and its catalog and schema separators.
     */
    protected long getTableMaxId() {
        String tableName = Table.getFullyQualifiedTableName(currentTable.getCatalog(),
                currentTable.getSchema(), currentTable.getName(),
                targetPlatform.getDatabaseInfo().getDelimiterToken(),
                targetPlatform.getDatabaseInfo().getCatalogSeparator(),
                targetPlatform.getDatabaseInfo().getSchemaSeparator());
        StringBuilder sql = new StringBuilder("select max(")
                .append(currentTable.getPrimaryKeyColumnNames()[0]).append(") from ")
                .append(tableName);
        return sqlTemplate.queryForLong(sql.toString(), new Object[0]);
    }

    /**
     * Selects the history's columns and appends a half-open range on the capture column. For
     * example, with a double-quote delimiter and column ts, it gives ' where "ts" >= ? and "ts" <
     * ?'.
     */
    protected String getChangeTableSql(TriggerHistory history, LogTrigger logTrigger, Table table,
            boolean isNumericCaptureColumn) {
        StringBuilder columnNames = new StringBuilder();
        for (String columnName : history.getParsedColumnNames()) {
            if (columnNames.length() != 0) {
                columnNames.append(", ");
            }
            columnNames.append("\"").append(columnName).append("\"");
        }
        // Narrows the table to the columns and key columns recorded in the trigger history, so the
        // select returns the columns later written to CSV.
        table = table.copyAndFilterColumns(history.getParsedColumnNames(),
                history.getParsedPkColumnNames(), true, false);
        // A null delimiter is treated as none, which leaves the capture column unquoted in the
        // where clause even though the select uses quoted identifiers.
        String quote = databaseInfo.getDelimiterToken() == null ? "" : databaseInfo.getDelimiterToken();
        DmlStatementOptions options = new DmlStatementOptions(DmlStatement.DmlType.SELECT_ALL, table)
                .databaseInfo(targetPlatform.getDatabaseInfo())
                .quotedIdentifiers(true);
        DmlStatement dmlStatement = targetPlatform.createDmlStatement(options);
        StringBuffer sql = new StringBuffer(dmlStatement.getSql());
        sql.append(" where ").append(quote)
                .append(logTrigger.getTrigger().getTimeBasedCaptureColumn()).append(quote)
                .append(" >= ? and ").append(quote)
                .append(logTrigger.getTrigger().getTimeBasedCaptureColumn()).append(quote)
                .append(" < ?");
        return sql.toString();
    }

    /**
     * Advances until a row yields an event for readData, and returns false only once cursor is
     * null after the last table. Every row read counts toward totalRowsScanned, including rows
     * whose trigger or sync condition rejects them.
     */
    public boolean hasData() throws MinerException {
        while (cursor != null) {
            Row row = cursor.next();
            if (row != null) {
                totalRowsScanned++;
                if (log.isDebugEnabled()) {
                    log.debug("Row: {}", row);
                }
                if (isNumericCaptureColumn) {
                    long pk = row.getLong(numericCaptureColumnName);
                    row.getLong(numericCaptureColumnName);
                    // The highest numeric value read becomes the end used when saving, as the
                    // rows come in no set order. If the highest has 1042, the next saved start
                    // is 1043.
                    tableNumericEndId = hasReadNumericCaptureData ? Math.max(tableNumericEndId, pk) : pk;
                    hasReadNumericCaptureData = true;
                }
                // Only inserts are mined.
                DataEventType eventType = DataEventType.INSERT;
                // Every row is offered as an INSERT, so a trigger that does not capture inserts
                // skips all rows of its table.
                if (logTrigger.matchesEventType(eventType)) {
                    String sourceNodeId = null;
                    // Key and row data are CSV strings in the history's column order. For example,
                    // key 7 and name abc give "7" as the key and "7","abc" as the data.
                    String csvPrimaryKey = convertToCsv(row,
                            logTrigger.getTriggerHistory().getParsedPkColumnNames());
                    String csvData = null;
                    if (!eventType.equals(DataEventType.DELETE)) {
                        csvData = convertToCsv(row,
                                logTrigger.getTriggerHistory().getParsedColumnNames());
                    }

                    Data data = new Data(logTrigger.getTriggerHistory().getSourceTableName(),
                            eventType, csvData, csvPrimaryKey,
                            logTrigger.getTriggerHistory(), logTrigger.getTrigger().getChannelId(),
                            null, sourceNodeId);
                    // Rows that fail the sync condition are dropped, and the loop goes on to the
                    // next row.
                    if (logTrigger.isSyncConditionMet(data)) {
                        nextData = data;
                        return true;
                    }
                }
            } else {
                // When a numeric table's cursor runs dry, its next start is saved and committed
                // before moving on. Time-based tables save nothing here.
                if (isNumericCaptureColumn) {
                    savePositionAndCommitByTable();
                }
                nextCursor();
            }
        }
        return false;
    }

    /**
     * Returns the event from the last hasData call that returned true; repeated calls return the
     * same object.
     */
    public Data readData() {
        return nextData;
    }

    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
        this.logTriggerMap = logTriggerMap;
    }

    /**
     * Sets both the window start and the position that getCurrentId reports.
     */
    public void setStartId(long id) {
        timeStartId = id;
        timeCurrentId = id;
    }

    public void setEndId(long id) {
        timeEndId = id;
    }

    public void setOpenTransactions(Collection<OpenTransaction> openTransactions) {
    }

    /**
     * Closes any open cursor and zeroes the current position, so a later getCurrentId returns the
     * clock time.
     */
    public void close() {
        timeCurrentId = 0L;
        if (cursor != null) {
            cursor.close();
        }
    }

    public long getTotalRowsScanned() {
        return totalRowsScanned;
    }

    /**
     * When the position is zero, as after close or a start id of 0, this substitutes the current
     * wall-clock milliseconds and keeps that value for later calls.
     */
    public long getCurrentId() {
        if (timeCurrentId == 0L) {
            timeCurrentId = new Date().getTime();
        }
        return timeCurrentId;
    }

    /**
     * Returns the values of the per-table map of open transactions.
     */
    public Collection<OpenTransaction> getOpenTransactions() {
        return openTransactionsByTable.values();
    }

    public boolean isWaitsForCommit() {
        return false;
    }

    public boolean handlesSaveOfNextID() {
        return false;
    }

    /**
     * The key is "log.miner.next.id." followed by the current table's fully qualified name, so
     * each numeric table keeps its own position. It relies on nextCursor having set that name.
     */
    protected String getContextNextIdName() {
        StringBuilder sb = new StringBuilder("log.miner.next.id")
                .append(".")
                .append(currentFullyQualifiedTableName);

        return sb.toString();
    }

    /**
     * Saves the highest value read + 1, or the unchanged start if no row was read. For example,
     * start 1000 and highest row 1042 saves 1043; an empty window saves 1000 again. Commits the
     * transaction given to setTransaction.
     */
    public void savePositionAndCommitByTable() {
        this.engine.getContextService()
                .save(transaction, getContextNextIdName(),
                        String.valueOf(
                                hasReadNumericCaptureData ? tableNumericEndId + 1 : tableNumericStartId));
        transaction.commit();
    }

    /**
     * Stores the end of the time window under the shared key, with no table suffix. It commits the
     * transaction passed in, not the one given to setTransaction.
     */
    public void savePositionAndCommit(ISqlTransaction transaction) {
        this.engine.getContextService().save(transaction, "log.miner.next.id", String.valueOf(timeEndId));
        transaction.commit();
    }

    /**
     * Looks up each trigger's table in the platform cache, and sorts only the tables found by
     * their foreign keys. Each sorted table's trigger is then fetched from the map by fully
     * qualified name. A missing table is warned about unless its trigger's table name contains a
     * wildcard.
     */
    protected List<LogTrigger> getLogTriggersInForeignKeyOrder() {
        log.debug("Looking up foreign keys to order tables");
        List<Table> tables = new ArrayList<Table>();
        for (LogTrigger logTrigger : logTriggerMap.values()) {
            Table table = engine.getTargetDialect()
                    .getPlatform()
                    .getTableFromCache(logTrigger.getTriggerHistory().getSourceCatalogName(),
                            logTrigger.getTriggerHistory().getSourceSchemaName(),
                            logTrigger.getTriggerHistory().getSourceTableName(),
                            true);
            if (table != null) {
                tables.add(table);
            } else if (!logTrigger.getTrigger().getSourceTableName().contains("*")) {
                log.warn("Unable to find metadata for table {}.{}.{}", logTrigger.getTrigger()
                        .getSourceCatalogName(), logTrigger.getTrigger().getSourceSchemaName(),
                        logTrigger.getTrigger().getSourceTableName());
            }
        }

        Map<String, Table> tablesMap = new TreeMap<String, Table>();
        for (Table table : tables) {
            tablesMap.put(table.getFullyQualifiedTableName(), table);
        }

        List<LogTrigger> logTriggers = new ArrayList<LogTrigger>();
        for (Table table : Database.sortByForeignKeys(tables)) {
            logTriggers.add(logTriggerMap.get(table.getFullyQualifiedTableName()));
        }

        return logTriggers;
    }

    /**
     * Quotes values the same way as CsvRowConverter, and also writes booleans as "1" or "0". For
     * example, the values a, null and true give "a",,"1".
     */
    protected String convertToCsv(Row row, String[] columnNames) {
        StringBuilder sb = new StringBuilder();
        if (columnNames != null) {
            for (int i = 0; i < columnNames.length; i++) {
                String name = columnNames[i];
                if (i > 0) {
                    sb.append(",");
                }
                Object object = row.get(name);
                if (object != null) {
                    if (object instanceof String) {
                        object = object.toString()
                                .replace("\\", "\\\\")
                                .replace("\"", "\\\"");
                    } else if (object instanceof Boolean) {
                        object = ((Boolean) object).booleanValue() ? "1" : "0";
                    } else if (object instanceof byte[]) {
                        object = new String(Base64.encodeBase64((byte[]) object));
                    }
                    sb.append("\"").append(object.toString()).append("\"");
                }
            }
        }
        return sb.toString();
    }

    @Override
    public boolean needsIncomingTransactions() {
        return false;
    }

    @Override
    public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions) {
    }

    @Override
    public Set<String> getIncomingMinedTransactionIds() {
        return null;
    }

    @Override
    public void setTransaction(ISqlTransaction transaction) {
        this.transaction = transaction;
    }
}
