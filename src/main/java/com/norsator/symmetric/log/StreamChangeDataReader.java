/*
 * Reads captured changes from database change streams and turns each row into a Data event for the
 * caller. open orders the log triggers by foreign keys, records the existing streams, creates any
 * that are missing or stale, starts a transaction and opens the first cursor. hasData then walks
 * three passes in a fixed order: deletes in reverse foreign key order, then inserts, then updates.
 * Each table's stream is copied into a temporary table during the delete pass, and the later
 * passes read that copy. Callers must call setLogTriggerMap, then open, then loop on hasData and
 * readData, and finally call close, which commits or rolls back.
 */
package com.norsator.symmetric.log;

import com.norsator.symmetric.console.impl.EncodedString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.mapper.RowMapper;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamChangeDataReader implements JournalDataReader {

    /**
     * The three passes; advanceIterator runs them in declaration order, and getEventType maps each
     * one to an event type.
     */
    private enum Operation2 {
        DELETES, INSERTS, UPDATES
    };

    private final Logger log = LoggerFactory.getLogger(new EncodedString(new long[]{-578902208024555265L, 3325251869733165625L,
            6842566175108089776L, 7685219354224333872L, 4686107450154031426L, -5994459479194194006L,
            4669850953849813475L, -8256716977508113982L}).toString());
    /**
     * Keyed by fully qualified source table name, because getOrderedLogTriggers looks triggers up
     * by Table.getFullyQualifiedTableName.
     */
    protected Map<String, LogTrigger> logTriggerMap;
    /**
     * Filled by loadStreams and keyed by the stream's table_name with double quotes stripped;
     * createStreams and buildCreateTempTableSql look up by the trigger's fully qualified source
     * name.
     */
    protected Map<String, StreamInfo> streamsByTable = new HashMap<String, StreamInfo>();
    protected long rowsScanned;
    /**
     * The open result set for the current table and pass; null once every pass is done, which
     * makes advanceToNextRow return false.
     */
    protected ISqlReadCursor<Row> cursor;
    /**
     * The pass being left when advanceIterator moves on; dropTempTable checks it to know whether
     * the updates pass has finished with a table.
     */
    protected Operation2 previousType = null;
    protected Operation2 currentType = null;
    protected ISymmetricEngine engine;
    protected ISqlTemplate sqlTemplate;
    protected Iterator<LogTrigger> deleteIterator;
    protected Iterator<LogTrigger> updateIterator;
    protected Iterator<LogTrigger> insertIterator;
    protected LogTrigger currentLogTrigger;
    /**
     * Holds the last row that passed the filters; readData returns it until hasData finds another.
     */
    protected Data currentData;
    protected JdbcSqlTransaction transaction = null;
    /**
     * Set by any failed read or query, so that close rolls back instead of committing.
     */
    protected Throwable lastError = null;
    /**
     * The I./D. forms select the stream's metadata columns inside the update sub-queries, and the
     * I_/D_ forms are their aliases, matched by index.
     */
    protected String[] insertMetadataColumns = buildMetadataColumns("I.");
    protected String[] insertMetadataAliases = buildMetadataColumns("I_");
    protected String[] deleteMetadataColumns = buildMetadataColumns("D.");
    protected String[] deleteMetadataAliases = buildMetadataColumns("D_");
    protected String delimiter;

    public StreamChangeDataReader(ISymmetricEngine engine) {
        this.engine = engine;
        sqlTemplate = engine.getTargetDialect().getPlatform().getSqlTemplate();
        delimiter = engine.getTargetDialect().getTargetPlatform().getDatabaseInfo().getDelimiterToken();
    }

    @Override
    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
        this.logTriggerMap = logTriggerMap;
    }

    @Override
    public void setStartId(long id) {
    }

    @Override
    public void setEndId(long id) {
    }

    @Override
    public void setOpenTransactions(Collection<OpenTransaction> openTransactions) {
    }

    @Override
    public void open() throws MinerException {
        // Reset on each open, so the count covers one read cycle only.
        rowsScanned = 0;
        /*
         * Deletes are read in reverse foreign key order; inserts and updates in foreign key order.
         */
        List<LogTrigger> orderedLogTriggers = getOrderedLogTriggers();
        if (log.isDebugEnabled()) {
            log.debug("Scanning for {} tables: [{}]", orderedLogTriggers.size(), LogTrigger.buildSummaryFromList(orderedLogTriggers));
        }
        // The list is fetched again for inserts and updates because the reverse is done in place
        // on the first copy.
        Collections.reverse(orderedLogTriggers);
        deleteIterator = orderedLogTriggers.iterator();
        orderedLogTriggers = getOrderedLogTriggers();
        insertIterator = orderedLogTriggers.iterator();
        orderedLogTriggers = getOrderedLogTriggers();
        updateIterator = orderedLogTriggers.iterator();
        // Streams must be loaded before createStreams, which decides from streamsByTable whether
        // each stream is missing or stale.
        loadStreams();
        createStreams();
        lastError = null;
        transaction = (JdbcSqlTransaction) this.sqlTemplate.startSqlTransaction();
        // Opens the first delete cursor, which also creates that table's temporary copy of the
        // stream.
        advanceIterator();

    }

    @Override
    public boolean hasData() throws MinerException {
        return advanceToNextRow();
    }

    protected boolean advanceToNextRow() throws MinerException {
        // Loops across tables and passes. A null row means the current cursor is exhausted, so the
        // next one is opened. The method returns false only once all three iterators are used up
        // and cursor is null. Rows whose event is disabled or that fail isSyncConditionMet are skipped,
        // though they still count in rowsScanned.
        while (cursor != null) {
            Row row = null;
            try {
                // Any failure is recorded in lastError before being rethrown unchecked, so that
                // close rolls back.
                row = cursor.next();
            } catch (Throwable ex) {
                lastError = ex;
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                } else {
                    throw new RuntimeException(ex);
                }
            }
            if (row != null) {
                rowsScanned++;
                if (log.isDebugEnabled()) {
                    log.debug("Row: {}", row);
                }

                DataEventType eventType = getEventType();
                if (currentLogTrigger.matchesEventType(eventType)) {

                    String prefix = "";
                    // The updates query renames every column with an I_ prefix for the new values
                    // and a D_ prefix for the old ones, while the delete and insert queries use
                    // select * with the bare names. So an ID column is read as I_ID on an update
                    // and as ID otherwise.
                    if (eventType == DataEventType.UPDATE) {
                        prefix = "I_";
                    }

                    String[] parsedPkColumnNames = prefixColumnNames(currentLogTrigger.getTriggerHistory().getParsedPkColumnNames(), prefix, "");
                    String pkData = formatRowValues(row, parsedPkColumnNames);

                    String rowData = null;
                    // Deletes carry only the key and, when enabled, the old values.
                    if (!eventType.equals(DataEventType.DELETE)) {
                        String[] parsedColumnNames = prefixColumnNames(currentLogTrigger.getTriggerHistory().getParsedColumnNames(), prefix, "");
                        rowData = formatRowValues(row, parsedColumnNames);
                    }

                    String oldData = null;
                    if (currentLogTrigger.getTrigger().isUseCaptureOldData()) {
                        if (eventType.equals(DataEventType.DELETE)) {
                            // A delete row's columns hold the removed values under their bare
                            // names, so they form the old data directly.
                            oldData = formatRowValues(row, currentLogTrigger.getTriggerHistory().getParsedColumnNames());
                        } else if (eventType.equals(DataEventType.UPDATE)) {
                            String[] parsedColumnNames = prefixColumnNames(currentLogTrigger.getTriggerHistory().getParsedColumnNames(), "D_", "");
                            oldData = formatRowValues(row, parsedColumnNames);
                        }
                    }

                    Data data = new Data(currentLogTrigger.getTrigger().getSourceTableName(), eventType, rowData, pkData,
                            currentLogTrigger.getTriggerHistory(), currentLogTrigger.getTrigger().getChannelId(), null, null);
                    if (oldData != null) {
                        data.setOldData(oldData);
                    }
                    // Rows that fail the sync condition are dropped and the loop moves on to the
                    // next row of the same cursor.
                    if (currentLogTrigger.isSyncConditionMet(data)) {
                        currentData = data;
                        return true;
                    }
                }
            } else {
                // An exhausted cursor moves to the next table or pass; advanceIterator leaves
                // cursor null when nothing remains, which ends the loop.
                advanceIterator();
            }
        }

        return false;
    }

    private DataEventType getEventType() {
        // Any other value, including null, is treated as the delete pass.
        if (currentType == Operation2.INSERTS) {
            return DataEventType.INSERT;
        } else if (currentType == Operation2.UPDATES) {
            return DataEventType.UPDATE;
        } else {
            return DataEventType.DELETE;
        }
    }

    /**
     * Joins values as quoted, comma-separated fields. Backslashes are escaped before quotes, so
     * a"b\ becomes "a\"b\\". byte[] is written as Base64 and Boolean as 1 or 0. A null value
     * leaves its field empty.
     */
    protected String formatRowValues(Row row, String[] columnNames) {
        StringBuilder sb = new StringBuilder();
        if (columnNames != null) {
            // Fields are separated by commas even when empty, so three columns whose middle value
            // is null give "a",,"c".
            for (int i = 0; i < columnNames.length; i++) {
                String name = columnNames[i];
                if (i > 0) {
                    sb.append(",");
                }
                Object object = row.get(name);
                if (object != null) {
                    if (object instanceof String) {
                        object = object.toString().replace("\\", "\\\\").replace("\"", "\\\"");
                    } else if (object instanceof byte[]) {
                        object = new String(Base64.encodeBase64((byte[]) object));
                    } else if (object instanceof Boolean) {
                        object = ((Boolean) object).booleanValue() ? "1" : "0";
                    }

                    sb.append("\"").append(object.toString()).append("\"");
                }
            }
        }
        return sb.toString();
    }

    @Override
    public Data readData() {
        return currentData;
    }

    @Override
    public long getCurrentId() {
        // Always 0; this reader keeps no numeric position.
        return 0;
    }

    @Override
    public long getTotalRowsScanned() {
        return rowsScanned;
    }

    @Override
    public Collection<OpenTransaction> getOpenTransactions() {
        // Returns null rather than an empty collection, because open transactions are not tracked
        // here.
        return null;
    }

    @Override
    public boolean isWaitsForCommit() {
        return false;
    }

    @Override
    public void close() {
        // The cursor is closed before the transaction ends.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        if (this.transaction != null) {
            try {
                // Any error recorded by a read or query turns the whole cycle into a rollback.
                if (this.lastError != null) {
                    this.transaction.rollback();
                } else {
                    this.transaction.commit();
                }
            } finally {
                // Runs even when commit or rollback throws, so the transaction is always released
                // and cleared.
                this.transaction.close();
                this.transaction = null;
            }
        }
    }

    /**
     * The reader's position is not stored here, and getCurrentId always returns 0;
     * savePositionAndCommit only commits the caller's transaction.
     */
    @Override
    public boolean handlesSaveOfNextID() {
        return true;
    }

    @Override
    public void savePositionAndCommit(ISqlTransaction transaction) {
        transaction.commit();
    }

    private String buildDeletesQuery(LogTrigger logTrigger) {
        StringBuilder sql = new StringBuilder();
        // Rows with isupdate TRUE are left out here because they are the old halves of updates,
        // which buildUpdatesQuery pairs with their new halves.
        sql.append("select * from ").append(getTempTableName(logTrigger)).append(" where metadata$action='DELETE' and metadata$ISUPDATE='FALSE'");
        return sql.toString();
    }

    private String buildInsertsQuery(LogTrigger logTrigger) {
        StringBuilder sql = new StringBuilder();
        // Only plain inserts are read; the insert halves of updates are picked up by
        // buildUpdatesQuery.
        sql.append("select * from ").append(getTempTableName(logTrigger)).append(" where metadata$action='INSERT' and metadata$isupdate='FALSE'");
        return sql.toString();
    }

    private String getTempTableName(LogTrigger logTrigger) {
        return qualifyTableName(logTrigger, "_tmp");
    }

    private String getSourceTableName(LogTrigger logTrigger) {
        return qualifyTableName(logTrigger, "");
    }

    /**
     * The suffix goes inside the closing delimiter. With a delimiter of ", catalog DB, schema S,
     * table T and suffix _tmp, the result is "DB"."S"."T_tmp".
     */
    private String qualifyTableName(LogTrigger logTrigger, String suffix) {
        StringBuilder tmpTableName = new StringBuilder();
        tmpTableName.append(delimiter).append(logTrigger.getTriggerHistory().getSourceCatalogName()).append(delimiter).append(".");
        tmpTableName.append(delimiter).append(logTrigger.getTriggerHistory().getSourceSchemaName()).append(delimiter).append(".");
        tmpTableName.append(delimiter).append(logTrigger.getTriggerHistory().getSourceTableName());
        tmpTableName.append(suffix).append(delimiter);
        return tmpTableName.toString();
    }

    /**
     * Each update appears in the temporary table as a DELETE row and an INSERT row with isupdate
     * TRUE and the same row_id. Two sub-queries alias the new values as I_<col> and the old values
     * as D_<col>, together with the three metadata columns, and join on row_id to form one row per
     * update. For column A the inner select holds I."A" I_A and the outer select lists I_A.
     */
    private String buildUpdatesQuery(LogTrigger logTrigger) {
        String tableName = getTempTableName(logTrigger);

        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        String[] insertColumnNames = prefixColumnNames(logTrigger.getTriggerHistory().getParsedColumnNames(), "I.", delimiter);
        String[] insertColumnNamesWithUnderscore = prefixColumnNames(logTrigger.getTriggerHistory().getParsedColumnNames(), "I_", "");
        String[] deleteColumnNames = prefixColumnNames(logTrigger.getTriggerHistory().getParsedColumnNames(), "D.", delimiter);
        String[] deleteColumnNamesWithUnderscore = prefixColumnNames(logTrigger.getTriggerHistory().getParsedColumnNames(), "D_", "");

        for (int i = 0; i < insertColumnNamesWithUnderscore.length; i++) {
            sql.append(insertColumnNamesWithUnderscore[i]).append(",");
        }
        for (int i = 0; i < insertMetadataAliases.length; i++) {
            sql.append(insertMetadataAliases[i]).append(",");
        }

        for (int i = 0; i < deleteColumnNamesWithUnderscore.length; i++) {
            sql.append(deleteColumnNamesWithUnderscore[i]).append(",");
        }
        for (int i = 0; i < deleteMetadataAliases.length; i++) {
            sql.append(deleteMetadataAliases[i]).append(",");
        }

        // The metadata aliases always add a trailing comma, so this removes exactly that comma,
        // even for a table with no columns.
        sql.deleteCharAt(sql.length() - 1);
        sql.append(" from ( select ");
        for (int i = 0; i < insertColumnNames.length; i++) {
            sql.append(insertColumnNames[i]).append(" ").append(insertColumnNamesWithUnderscore[i]).append(",");
        }
        for (int i = 0; i < insertMetadataColumns.length; i++) {
            sql.append(insertMetadataColumns[i]).append(" ").append(insertMetadataAliases[i]).append(",");
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(" from ").append(tableName).append(" I where I.metadata$action='INSERT' and I.metadata$isupdate='TRUE' ) ");
        sql.append("I JOIN ( select ");
        for (int i = 0; i < deleteColumnNames.length; i++) {
            sql.append(deleteColumnNames[i]).append(" ").append(deleteColumnNamesWithUnderscore[i]).append(",");
        }
        for (int i = 0; i < deleteMetadataColumns.length; i++) {
            sql.append(deleteMetadataColumns[i]).append(" ").append(deleteMetadataAliases[i]).append(",");
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(" from ").append(tableName)
                .append(" D where D.metadata$action='DELETE' and D.metadata$isupdate='TRUE' ) D ON I_metadata$row_id=D_metadata$row_id");
        return sql.toString();

    }

    /**
     * The prefix sits outside the quotes, so A with prefix I. and quote " becomes I."A". With no
     * prefix and no quote the input array itself is returned rather than a copy. The quote must
     * not be null.
     */
    private String[] prefixColumnNames(String columnNames[], String prefix, String quote) {

        if ((prefix == null || prefix.length() == 0) && quote.length() == 0) {
            return columnNames;
        } else {
            if (prefix == null) {
                prefix = "";
            }
            String ret[] = new String[columnNames.length];
            for (int i = 0; i < columnNames.length; i++) {
                ret[i] = prefix + quote + columnNames[i] + quote;
            }
            return ret;
        }

    }

    /**
     * The order action, isupdate, row_id must be the same for every prefix, because
     * buildUpdatesQuery pairs columns and aliases by index.
     */
    private String[] buildMetadataColumns(String prefix) {
        String[] ret = new String[3];
        ret[0] = prefix + "metadata$action";
        ret[1] = prefix + "metadata$isupdate";
        ret[2] = prefix + "metadata$row_id";
        return ret;
    }

    private String buildCreateTempTableSql(LogTrigger logTrigger) {
        String tableName = getTempTableName(logTrigger);
        // Relies on open having recorded a stream for this table through loadStreams and
        // createStreams.
        String streamName = streamsByTable.get(logTrigger.getTriggerHistory().getFullyQualifiedSourceTableName()).getStreamName();

        // Quote each part of the dotted stream name
        streamName = streamName.replaceAll("\\.", "\".\"");
        streamName = "\"" + streamName + "\"";

        if (log.isDebugEnabled()) {
            log.debug("Creating temp table {} using stream {}", tableName, streamName);
        }

        StringBuilder sql = new StringBuilder();
        // The temporary table takes one copy of the stream, and the delete, insert and update
        // queries for this table all read that same copy.
        sql.append("create or replace temporary table ").append(tableName);
        sql.append(" as ");
        sql.append("select * from ").append(streamName);

        return sql.toString();
    }

    private synchronized void loadStreams() {
        // Cleared first, so the map holds only the streams returned by this query.
        streamsByTable.clear();
        List<Row> rows = sqlTemplate.query("show streams in account");
        for (Row row : rows) {
            // Stored unquoted as database.schema.name; buildCreateTempTableSql adds the quoting.
            String streamName = row.getString("database_name") + "." + row.getString("schema_name") + "." + row.getString("name");
            String tableName = row.getString("table_name").replaceAll("\"", "");
            // Boolean.valueOf gives true only for the text true in any case, so a missing or other
            // value counts as not stale.
            Boolean stale = Boolean.valueOf(row.getString("stale"));
            log.debug("Adding internally tracked streams by table " + tableName);
            streamsByTable.put(tableName, new StreamInfo(streamName, stale));
            if (log.isDebugEnabled()) {
                log.debug("Found stream {} for table {}", streamName, tableName);
            }
        }
    }

    /**
     * A stream is created, or replaced, only when no stream is recorded for the table or the
     * recorded one is stale. Triggers with no sync flag get no stream. New names take the form
     * "<catalog>"."<schema>".<table prefix>_<table>_STRM, and the recorded streams are then reloaded.
     */
    private synchronized void createStreams() {
        for (LogTrigger logTrigger : logTriggerMap.values()) {
            if (logTrigger.getTrigger().isSyncOnDelete() || logTrigger.getTrigger().isSyncOnInsert()
                    || logTrigger.getTrigger().isSyncOnUpdate()) {
                String tableName = logTrigger.getTriggerHistory().getFullyQualifiedSourceTableName();
                log.debug("Checking for stream by tableName " + tableName);
                // After each stream is created, the whole map is reloaded so that later checks see
                // the new stream.
                if (!streamsByTable.containsKey(tableName) || streamsByTable.get(tableName).getStale()) {
                    String streamName = delimiter + logTrigger.getTriggerHistory().getSourceCatalogName() + delimiter + "." + delimiter
                            + logTrigger.getTriggerHistory().getSourceSchemaName() + delimiter + "." + engine.getParameterService().getTablePrefix() + "_"
                            + logTrigger.getTriggerHistory().getSourceTableName() + "_STRM";
                    createStream(getSourceTableName(logTrigger), streamName);
                    loadStreams();
                }
            }
        }
    }

    private void createStream(String tableName, String streamName) {
        StringBuilder sql = new StringBuilder();
        // CREATE OR REPLACE lets a stale stream be replaced under the same name.
        sql.append("CREATE OR REPLACE STREAM ").append(streamName).append(" COPY GRANTS ");
        sql.append("ON TABLE ").append(tableName);
        sql.append(" COMMENT='Stream for table " + tableName + "'");
        if (log.isDebugEnabled()) {
            log.debug("Creating stream {} for table {}", streamName, tableName);
        }
        sqlTemplate.update(sql.toString());
    }

    private String buildDropTableSql(String tableName) {
        StringBuilder sql = new StringBuilder();
        sql.append("drop table if exists ").append(tableName);
        return sql.toString();

    }

    /**
     * Each call opens at most one cursor, taking the next table from the first iterator that still
     * has one, so all deletes are read before any insert and all inserts before any update.
     */
    protected void advanceIterator() {
        if (currentType != null) {
            previousType = currentType;
        }
        if (deleteIterator.hasNext()) {
            currentType = Operation2.DELETES;
            openCursor(deleteIterator);
        } else if (insertIterator.hasNext()) {
            currentType = Operation2.INSERTS;
            openCursor(insertIterator);
        } else if (updateIterator.hasNext()) {
            currentType = Operation2.UPDATES;
            openCursor(updateIterator);
        } else {
            // Once every pass is done, the last cursor is closed here and its table's temporary
            // copy is dropped, because no later openCursor will do it.
            if (cursor != null) {
                cursor.close();
                dropTempTable();
            }
            cursor = null;
        }
    }

    private void dropTempTable() {
        // A temporary table is dropped only when its table's updates pass ends, since the delete
        // and insert passes still need it. When a table's updates finish, advanceIterator has
        // already set previousType to UPDATES and currentLogTrigger still names that table, so its
        // copy is the one dropped.
        if (previousType == Operation2.UPDATES && this.currentLogTrigger != null) {
            String tableName = getTempTableName(currentLogTrigger);
            if (log.isDebugEnabled()) {
                log.debug("Dropping temporary table {}", tableName);
            }
            String sql = buildDropTableSql(tableName);
            sqlTemplate.query(sql);
        }
    }

    protected void openCursor(Iterator<LogTrigger> logIterator) {
        // Cleanup happens before currentLogTrigger moves on, because dropTempTable uses it to name
        // the table to drop.
        if (cursor != null) {
            cursor.close();
            dropTempTable();
        }
        if (logIterator.hasNext()) {
            currentLogTrigger = logIterator.next();

            String sql = null;
            // Only the delete pass creates the temporary table; the insert and update passes
            // depend on that step having run for the same table.
            if (currentType == Operation2.DELETES) {
                sql = buildCreateTempTableSql(currentLogTrigger);
                try {
                    sqlTemplate.query(sql);
                } catch (Throwable ex) {
                    lastError = ex;
                    if (ex instanceof RuntimeException) {
                        throw (RuntimeException) ex;
                    } else {
                        throw new RuntimeException(ex);
                    }
                }
            }
            if (currentType == Operation2.DELETES) {
                sql = buildDeletesQuery(currentLogTrigger);
            } else if (currentType == Operation2.INSERTS) {
                sql = buildInsertsQuery(currentLogTrigger);
            } else {
                sql = buildUpdatesQuery(currentLogTrigger);
            }

            if (log.isDebugEnabled()) {
                log.debug("Executing query: " + sql);
            }
            try {
                cursor = sqlTemplate.queryForCursor(sql, new RowMapper());
            } catch (Throwable ex) {
                lastError = ex;
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                } else {
                    throw new RuntimeException(ex);
                }
            }

        } else {
            cursor = null;
        }
    }

    /**
     * Tables not found in the platform cache are skipped with a warning, so their triggers are
     * left out of all three passes. The result follows Database.sortByForeignKeys order.
     */
    protected List<LogTrigger> getOrderedLogTriggers() {
        List<Table> tables = new ArrayList<Table>();
        for (LogTrigger logTrigger : logTriggerMap.values()) {
            Table table = engine.getTargetDialect().getPlatform().getTableFromCache(logTrigger.getTrigger().getSourceCatalogName(),
                    logTrigger.getTrigger().getSourceSchemaName(), logTrigger.getTrigger().getSourceTableName(), false);
            if (table != null) {
                tables.add(table);
            } else {
                log.warn("Unable to find metadata for table {}.{}.{}", new Object[] { logTrigger.getTrigger().getSourceCatalogName(),
                        logTrigger.getTrigger().getSourceSchemaName(), logTrigger.getTrigger().getSourceTableName() });
            }
        }

        List<LogTrigger> logTriggers = new ArrayList<LogTrigger>();
        for (Table table : Database.sortByForeignKeys(tables)) {
            // The lookup needs logTriggerMap to be keyed by the same fully qualified name the
            // cached Table reports.
            logTriggers.add(logTriggerMap.get(table.getFullyQualifiedTableName()));
        }

        return logTriggers;
    }

    /**
     * One stream found by loadStreams: its unquoted dotted name and whether it was reported stale.
     */
    class StreamInfo {

        private String streamName;
        private Boolean stale;

        public StreamInfo(String streamName, Boolean stale) {
            this.streamName = streamName;
            this.stale = stale;
        }

        public String getStreamName() {
            return streamName;
        }

        public void setStreamName(String streamName) {
            this.streamName = streamName;
        }

        public Boolean getStale() {
            return stale;
        }

        public void setStale(Boolean stale) {
            this.stale = stale;
        }
    }

    @Override
    public boolean needsIncomingTransactions() {
        // This reader does not use incoming transactions, so setIncomingTransactions ignores its
        // argument and getIncomingMinedTransactionIds returns null.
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
    }

}
