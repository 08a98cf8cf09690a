/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.writer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.util.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The part of a database writer that does not depend on how rows reach the database: it keeps
 * the batch, the tables, the statistics and the target transaction, passes each row through the
 * writer filters and hands it to insert, update, delete, sql or create. The engine's own tables are
 * on its own platform: when that isn't the target, their rows go through a transaction there that
 * ends with the batch.
 */
public abstract class AbstractDatabaseWriter implements IDataWriter {

    private static final Logger log = LoggerFactory.getLogger(AbstractDatabaseWriter.class);

    public enum LoadStatus {
        SUCCESS, CONFLICT
    }

    protected IDatabasePlatform platform;

    protected IDatabasePlatform targetPlatform;

    protected String tablePrefix;

    protected IDatabaseWriterConflictResolver conflictResolver;

    protected DatabaseWriterSettings writerSettings;

    protected DataContext context;

    protected Batch batch;

    protected Table sourceTable;

    protected Table targetTable;

    protected Map<String, Table> targetTables = new HashMap<>();

    protected Map<Batch, Statistics> statistics = new HashMap<>();

    protected ISqlTransaction transaction;

    protected ISqlTransaction symmetricTransaction;

    /** The database's refusal of the last row that came back as a conflict, if it was refused. */
    protected RuntimeException conflictException;

    /**
     * A conflict that can't be settled, with the database's refusal of the row, when it refused it,
     * as its cause and in its message.
     */
    protected IllegalStateException unsettledConflict(String message) {
        return new IllegalStateException(message + (conflictException == null ? "" : ": " + conflictException.getMessage()), conflictException);
    }

    protected AbstractDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix) {
        this(symmetricPlatform, targetPlatform, tablePrefix, null, new DatabaseWriterSettings());
    }

    protected AbstractDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix,
            DatabaseWriterSettings settings) {
        this(symmetricPlatform, targetPlatform, tablePrefix, null, settings);
    }

    protected AbstractDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String tablePrefix,
            IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings settings) {
        this.platform = symmetricPlatform;
        this.targetPlatform = targetPlatform;
        this.tablePrefix = tablePrefix == null ? "" : tablePrefix.toLowerCase();
        this.conflictResolver = conflictResolver;
        this.writerSettings = settings == null ? new DatabaseWriterSettings() : settings;
    }

    @Override
    public void open(DataContext context) {
        this.context = context;
        startTransaction();
    }

    /** The target transaction, from open on: started when there is none. */
    private void startTransaction() {
        if (transaction == null) {
            this.transaction = targetPlatform.getSqlTemplate().startSqlTransaction();
        }
        if (context != null) {
            context.put(DataContext.TARGET_TRANSACTION, transaction);
        }
    }

    @Override
    public void start(Batch batch) {
        this.batch = batch;
        this.statistics.put(batch, new Statistics());
        startTransaction();
    }

    @Override
    public boolean start(Table table) {
        if (table == null) {
            return false;
        }
        this.sourceTable = table;
        this.targetTable = lookupTableAtTarget(table);
        if (targetTable == null) {
            for (IDatabaseWriterFilter filter : writerSettings.getDatabaseWriterFilters()) {
                if (filter.handlesMissingTable(context, table)) {
                    this.targetTable = table;
                    return true;
                }
            }
            if (!writerSettings.isIgnoreMissingTables()) {
                throw new IllegalStateException("Could not find the table " + table.getFullyQualifiedTableName() + " at the target");
            }
            log.info("Skipping rows for {}, which is missing at the target", table.getFullyQualifiedTableName());
            return false;
        }
        return true;
    }

    @Override
    public void write(CsvData data) {
        Statistics stats = statistics.get(batch);
        stats.increment(DataWriterStatisticConstants.LINENUMBER);
        if (!filterBefore(data)) {
            return;
        }
        stats.startTimer(DataWriterStatisticConstants.LOADMILLIS);
        try {
            DataEventType type = data.getDataEventType();
            LoadStatus status = LoadStatus.SUCCESS;
            conflictException = null;
            if (type == DataEventType.INSERT) {
                status = insert(data);
            } else if (type == DataEventType.UPDATE) {
                status = update(data, true, true);
            } else if (type == DataEventType.DELETE) {
                status = delete(data, true);
            } else if (type == DataEventType.SQL) {
                sql(data);
            } else if (type == DataEventType.CREATE) {
                create(data);
            }
            if (status == LoadStatus.CONFLICT) {
                if (conflictResolver == null) {
                    throw new IllegalStateException("Conflict while loading " + type + " into "
                            + (targetTable == null ? null : targetTable.getFullyQualifiedTableName()));
                }
                conflictResolver.needsResolved(this, data, status);
            }
            stats.increment(DataWriterStatisticConstants.STATEMENTCOUNT);
            filterAfter(data);
        } catch (RuntimeException ex) {
            if (!handleError(data, ex)) {
                throw ex;
            }
        } finally {
            stats.stopTimer(DataWriterStatisticConstants.LOADMILLIS);
        }
    }

    protected boolean filterBefore(CsvData data) {
        boolean write = true;
        for (IDatabaseWriterFilter filter : writerSettings.getDatabaseWriterFilters()) {
            write &= filter.beforeWrite(context, targetTable, data);
        }
        return write;
    }

    protected void filterAfter(CsvData data) {
        for (IDatabaseWriterFilter filter : writerSettings.getDatabaseWriterFilters()) {
            filter.afterWrite(context, targetTable, data);
        }
    }

    protected boolean handleError(CsvData data, Exception ex) {
        boolean handled = false;
        for (IDatabaseWriterErrorHandler handler : writerSettings.getDatabaseWriterErrorHandlers()) {
            handled |= handler.handleError(context, targetTable, data, ex);
        }
        if (!handled) {
            logFailureDetails(ex, data);
        }
        return handled;
    }

    @Override
    public void end(Table table) {
    }

    @Override
    public void end(Batch batch, boolean inError) {
        for (IDatabaseWriterFilter filter : writerSettings.getDatabaseWriterFilters()) {
            filter.batchComplete(context);
        }
        if (transaction != null) {
            try {
                if (symmetricTransaction != null && inError) {
                    symmetricTransaction.rollback();
                }
                if (inError) {
                    transaction.rollback();
                    for (IDatabaseWriterFilter filter : writerSettings.getDatabaseWriterFilters()) {
                        filter.batchRolledback(context);
                    }
                } else {
                    transaction.commit();
                    if (symmetricTransaction != null) {
                        symmetricTransaction.commit();
                    }
                    for (IDatabaseWriterFilter filter : writerSettings.getDatabaseWriterFilters()) {
                        filter.batchCommitted(context);
                    }
                }
            } finally {
                closeTransactions();
                if (context != null) {
                    context.remove(DataContext.TARGET_TRANSACTION);
                }
            }
        }
    }

    @Override
    public void close() {
        closeTransactions();
    }

    private void closeTransactions() {
        if (transaction != null) {
            transaction.close();
            transaction = null;
        }
        if (symmetricTransaction != null) {
            symmetricTransaction.close();
            symmetricTransaction = null;
        }
    }

    @Override
    public Map<Batch, Statistics> getStatistics() {
        return statistics;
    }

    protected abstract LoadStatus insert(CsvData data);

    protected abstract LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection);

    protected abstract LoadStatus delete(CsvData data, boolean useConflictDetection);

    protected abstract boolean create(CsvData data);

    protected abstract boolean sql(CsvData data);

    protected Table lookupTableAtTarget(Table sourceTable) {
        String key = sourceTable.getFullyQualifiedTableName();
        Table table = targetTables.get(key);
        if (table == null) {
            table = getPlatform(sourceTable).getTableFromCache(sourceTable.getCatalog(), sourceTable.getSchema(), sourceTable.getName(), false);
            if (table != null && targetPlatform.getDataSource() == null && !table.hasPrimaryKey()) {
                // a store without JDBC (such as a search index's mapping) keeps no key: the source's
                // key columns stand for it, named as the rows arrive
                table = table.copy();
                for (Column column : sourceTable.getPrimaryKeyColumns()) {
                    table.removeColumn(table.getColumnWithName(column.getName()));
                    table.addColumn(column.clone());
                }
            }
            if (table != null) {
                targetTables.put(key, table);
            }
        }
        return table;
    }

    public boolean isSymmetricTable(Table table) {
        return table != null && isSymmetricTable(table.getName());
    }

    public boolean isSymmetricTable(String tableName) {
        return StringUtils.isNotBlank(tablePrefix) && tableName != null && tableName.toLowerCase().startsWith(tablePrefix + "_");
    }

    protected String[] getRowData(CsvData data, String dataType) {
        String[] values = data.getParsedData(dataType);
        if (values == null && !CsvData.ROW_DATA.equals(dataType)) {
            values = data.getParsedData(CsvData.ROW_DATA);
        }
        return values;
    }

    /**
     * Splits a script into statements at semicolons that end a line.
     */
    protected List<String> getSqlStatements(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : script.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (trimmed.endsWith(";")) {
                current.append(trimmed, 0, trimmed.length() - 1);
                if (StringUtils.isNotBlank(current)) {
                    statements.add(current.toString().trim());
                }
                current.setLength(0);
            } else {
                current.append(line).append('\n');
            }
        }
        if (StringUtils.isNotBlank(current)) {
            statements.add(current.toString().trim());
        }
        return statements;
    }

    protected String quoteString(String value) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        String quote = targetPlatform.getDdlBuilder().isDelimitedIdentifierModeOn() ? targetPlatform.getDatabaseInfo().getDelimiterToken() : "";
        return quote + value + quote;
    }

    protected void logFailureDetails(Throwable e, CsvData data) {
        log.error("Failed to load {} of batch {} into {}: {}", data.getDataEventType(), batch,
                targetTable == null ? null : targetTable.getFullyQualifiedTableName(), e.getMessage());
    }

    protected void checkTargetTableHasColumns() {
        if (targetTable == null || targetTable.getColumnCount() == 0) {
            throw new IllegalStateException("The target table " + (sourceTable == null ? null : sourceTable.getFullyQualifiedTableName())
                    + " has no columns");
        }
    }

    /** The target transaction, or for a table of the engine's own on another platform, one there. */
    public ISqlTransaction getTargetTransaction() {
        if (transaction != null && getPlatform(targetTable) != targetPlatform) {
            if (symmetricTransaction == null) {
                symmetricTransaction = platform.getSqlTemplate().startSqlTransaction();
            }
            return symmetricTransaction;
        }
        return transaction;
    }

    public IDatabasePlatform getPlatform() {
        return targetPlatform;
    }

    public IDatabasePlatform getPlatform(Table table) {
        return table != null && isSymmetricTable(table) ? platform : targetPlatform;
    }

    public IDatabasePlatform getTargetPlatform() {
        return targetPlatform;
    }

    public Batch getBatch() {
        return batch;
    }

    public Table getTargetTable() {
        return targetTable;
    }

    public Table getSourceTable() {
        return sourceTable;
    }

    public DataContext getContext() {
        return context;
    }

    public DatabaseWriterSettings getWriterSettings() {
        return writerSettings;
    }
}
