/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.writer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.util.Statistics;

/**
 * The default database writer: applies each row as an INSERT, UPDATE or DELETE on the target
 * table through the target platform's SQL template, runs SQL rows as statements, and creates
 * tables from the XML a CREATE row carries.
 */
public class DynamicDefaultDatabaseWriter extends AbstractDatabaseWriter {

    protected DmlStatement currentDmlStatement;

    protected String currentSql;

    protected Column[] currentColumns;

    public DynamicDefaultDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String prefix) {
        super(symmetricPlatform, targetPlatform, prefix);
    }

    public DynamicDefaultDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String prefix,
            DatabaseWriterSettings settings) {
        super(symmetricPlatform, targetPlatform, prefix, settings);
    }

    public DynamicDefaultDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String prefix,
            IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings settings) {
        super(symmetricPlatform, targetPlatform, prefix, conflictResolver, settings);
    }

    @Override
    protected LoadStatus insert(CsvData data) {
        checkTargetTableHasColumns();
        Column[] columns = targetColumnsIn(sourceColumnNames());
        String[] values = valuesFor(columns, sourceColumnNames(), getRowData(data, CsvData.ROW_DATA));
        StringBuilder sql = new StringBuilder("insert into ").append(qualifiedTargetName()).append(" (");
        StringBuilder params = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            sql.append(i > 0 ? ", " : "").append(quoteName(columns[i].getName()));
            params.append(i > 0 ? ", " : "").append("?");
        }
        sql.append(") values (").append(params).append(")");
        prepare(sql.toString(), columns);
        // PostgreSQL aborts the transaction on a failed statement: a savepoint keeps it usable
        String name = getPlatform(targetTable).getName();
        boolean savepoint = "postgres".equals(name) || "greenplum".equals(name);
        if (savepoint) {
            getTargetTransaction().execute("savepoint sym_insert");
        }
        LoadStatus status = LoadStatus.SUCCESS;
        try {
            execute(data, values);
            statistics.get(batch).increment(DataWriterStatisticConstants.INSERTCOUNT);
        } catch (RuntimeException ex) {
            if (!isUniqueKeyViolation(ex)) {
                throw ex;
            }
            status = LoadStatus.CONFLICT;
            conflictException = ex;
            if (savepoint) {
                getTargetTransaction().execute("rollback to savepoint sym_insert");
            }
        }
        if (savepoint) {
            getTargetTransaction().execute("release savepoint sym_insert");
        }
        return status;
    }

    @Override
    protected LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection) {
        checkTargetTableHasColumns();
        String[] rowData = getRowData(data, CsvData.ROW_DATA);
        String[] oldData = data.getParsedData(CsvData.OLD_DATA);
        String[] names = sourceColumnNames();
        List<Column> changed = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            Column column = targetTable.getColumnWithName(names[i]);
            if (column != null && doesColumnNeedUpdated(i, column, data, rowData, oldData, applyChangesOnly)) {
                changed.add(column);
            }
        }
        if (changed.isEmpty()) {
            return LoadStatus.SUCCESS;
        }
        Column[] setColumns = changed.toArray(new Column[changed.size()]);
        Column[] keyColumns = keyColumns();
        StringBuilder sql = new StringBuilder("update ").append(qualifiedTargetName()).append(" set ");
        for (int i = 0; i < setColumns.length; i++) {
            sql.append(i > 0 ? ", " : "").append(quoteName(setColumns[i].getName())).append(" = ?");
        }
        appendWhere(sql, keyColumns);
        List<Column> all = new ArrayList<>(List.of(setColumns));
        all.addAll(List.of(keyColumns));
        String[] setValues = valuesFor(setColumns, names, rowData);
        String[] keyValues = keyValues(data, keyColumns);
        String[] values = new String[setValues.length + keyValues.length];
        System.arraycopy(setValues, 0, values, 0, setValues.length);
        System.arraycopy(keyValues, 0, values, setValues.length, keyValues.length);
        prepare(sql.toString(), all.toArray(new Column[all.size()]));
        int count = execute(data, values);
        if (count == 0) {
            return LoadStatus.CONFLICT;
        }
        statistics.get(batch).increment(DataWriterStatisticConstants.UPDATECOUNT);
        return LoadStatus.SUCCESS;
    }

    @Override
    protected LoadStatus delete(CsvData data, boolean useConflictDetection) {
        checkTargetTableHasColumns();
        Column[] keyColumns = keyColumns();
        StringBuilder sql = new StringBuilder("delete from ").append(qualifiedTargetName());
        appendWhere(sql, keyColumns);
        prepare(sql.toString(), keyColumns);
        int count = execute(data, keyValues(data, keyColumns));
        if (count == 0) {
            return LoadStatus.CONFLICT;
        }
        statistics.get(batch).increment(DataWriterStatisticConstants.DELETECOUNT);
        return LoadStatus.SUCCESS;
    }

    @Override
    protected boolean sql(CsvData data) {
        String[] values = data.getParsedData(CsvData.ROW_DATA);
        if (values == null || values.length == 0) {
            return false;
        }
        Statistics stats = statistics.get(batch);
        for (String statement : getSqlStatements(values[0])) {
            int count = getTargetTransaction().prepareAndExecute(statement);
            stats.increment(DataWriterStatisticConstants.SQLCOUNT);
            stats.increment(DataWriterStatisticConstants.SQLROWSAFFECTEDCOUNT, count);
        }
        return true;
    }

    @Override
    protected boolean create(CsvData data) {
        String[] values = data.getParsedData(CsvData.ROW_DATA);
        if (values == null || values.length == 0) {
            return false;
        }
        org.norsator.db.model.Database database = org.norsator.db.io.DatabaseXmlUtil.read(new java.io.StringReader(values[0]), false);
        if (writerSettings.isCreateTableAlterCaseToMatchDatabaseDefault()) {
            targetPlatform.alterCaseToMatchDatabaseDefaultCase(database);
        }
        targetPlatform.makePlatformSpecific(database);
        for (Table table : database.getTables()) {
            Table existing = targetPlatform.getTableFromCache(table.getCatalog(), table.getSchema(), table.getName(), true);
            if (existing == null) {
                String ddl = targetPlatform.getDdlBuilder().createTable(table);
                for (String statement : getSqlStatements(ddl)) {
                    getTargetTransaction().prepareAndExecute(statement);
                }
            }
        }
        targetPlatform.resetCachedTableModel();
        targetTables.clear();
        statistics.get(batch).increment(DataWriterStatisticConstants.CREATECOUNT);
        return true;
    }

    /**
     * Starts the statement of the current row.
     */
    protected void prepare(String sql, Column[] columns) {
        this.currentDmlStatement = null;
        this.currentSql = sql;
        this.currentColumns = columns;
        prepare();
    }

    /**
     * Starts the current statement; a statement that a subclass put in currentDmlStatement takes
     * the place of the last one.
     */
    protected void prepare() {
        if (currentDmlStatement != null) {
            currentSql = currentDmlStatement.getSql();
            currentColumns = null;
        }
    }

    public int prepareAndExecute(String sql, CsvData data) {
        return getTargetTransaction().prepareAndExecute(sql);
    }

    protected int execute(CsvData data, String[] values) {
        return execute(data, (Object[]) values);
    }

    /**
     * Runs the current statement with the row's values: text values are converted to the column
     * types when the columns are known, else they go with the types of currentDmlStatement.
     */
    protected int execute(CsvData data, Object[] values) {
        if (currentColumns != null && values instanceof String[]) {
            BinaryEncoding encoding = batch == null || batch.getBinaryEncoding() == null ? BinaryEncoding.HEX : batch.getBinaryEncoding();
            Object[] objects = targetPlatform.getObjectValues(encoding, (String[]) values, currentColumns);
            return getTargetTransaction().prepareAndExecute(currentSql, objects);
        }
        if (currentDmlStatement != null) {
            return getTargetTransaction().prepareAndExecute(currentSql, values, currentDmlStatement.getTypes());
        }
        return getTargetTransaction().prepareAndExecute(currentSql, values);
    }

    protected void allowInsertIntoAutoIncrementColumns(boolean value, Table table) {
    }

    /**
     * Whether the column goes into an update: always, unless only changes are applied and the old
     * value equals the new one.
     */
    protected boolean doesColumnNeedUpdated(int columnIndex, Column column, CsvData data, String[] rowData, String[] oldData,
            boolean applyChangesOnly) {
        return !applyChangesOnly || oldData == null || rowData == null || columnIndex >= oldData.length
                || !java.util.Objects.equals(oldData[columnIndex], rowData[columnIndex]);
    }

    protected String[] sourceColumnNames() {
        return sourceTable.getColumnNames();
    }

    /**
     * The target's columns that the source row carries, in the row's order.
     */
    protected Column[] targetColumnsIn(String[] names) {
        List<Column> columns = new ArrayList<>();
        for (String name : names) {
            Column column = targetTable.getColumnWithName(name);
            if (column != null) {
                columns.add(column);
            }
        }
        return columns.toArray(new Column[columns.size()]);
    }

    protected String[] valuesFor(Column[] columns, String[] names, String[] values) {
        Map<String, String> byName = new LinkedHashMap<>();
        for (int i = 0; values != null && i < names.length && i < values.length; i++) {
            byName.put(names[i].toLowerCase(), values[i]);
        }
        String[] result = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            result[i] = byName.get(columns[i].getName().toLowerCase());
        }
        return result;
    }

    protected Column[] keyColumns() {
        Column[] keys = targetTable.getPrimaryKeyColumns();
        if (keys == null || keys.length == 0) {
            keys = targetColumnsIn(sourceColumnNames());
        }
        return keys;
    }

    /**
     * The key values of a row: from its pk data when present, else from its old data, else
     * from its row data.
     */
    protected String[] keyValues(CsvData data, Column[] keyColumns) {
        String[] pkData = data.getParsedData(CsvData.PK_DATA);
        if (pkData != null) {
            String[] pkNames = sourceTable.getPrimaryKeyColumnNames();
            if (pkNames.length == pkData.length) {
                return valuesFor(keyColumns, pkNames, pkData);
            }
        }
        String[] oldData = data.getParsedData(CsvData.OLD_DATA);
        return valuesFor(keyColumns, sourceColumnNames(), oldData != null ? oldData : data.getParsedData(CsvData.ROW_DATA));
    }

    protected void appendWhere(StringBuilder sql, Column[] keyColumns) {
        sql.append(" where ");
        for (int i = 0; i < keyColumns.length; i++) {
            sql.append(i > 0 ? " and " : "").append(quoteName(keyColumns[i].getName())).append(" = ?");
        }
    }

    protected String quoteName(String name) {
        String quote = targetPlatform.getDdlBuilder().isDelimitedIdentifierModeOn() ? targetPlatform.getDatabaseInfo().getDelimiterToken() : "";
        return quote + name + quote;
    }

    protected String qualifiedTargetName() {
        DatabaseInfo info = targetPlatform.getDatabaseInfo();
        String quote = targetPlatform.getDdlBuilder().isDelimitedIdentifierModeOn() ? info.getDelimiterToken() : "";
        return targetTable.getQualifiedTableName(quote, info.getCatalogSeparator(), info.getSchemaSeparator());
    }

    /**
     * Whether the database refused a row for a duplicate key: SQL state 23505 (PostgreSQL, H2), or
     * 23000 with the duplicate-key code (MySQL/MariaDB 1062, Oracle 1, SQL Server and ASE 2601,
     * 2627). Other refusals of class 23 (foreign key, not null, check) are not.
     */
    protected boolean isUniqueKeyViolation(Throwable ex) {
        for (; ex != null; ex = ex.getCause()) {
            if (ex instanceof java.sql.SQLException) {
                java.sql.SQLException e = (java.sql.SQLException) ex;
                return "23505".equals(e.getSQLState())
                        || "23000".equals(e.getSQLState()) && List.of(1062, 1, 2601, 2627).contains(e.getErrorCode());
            }
        }
        return false;
    }
}
